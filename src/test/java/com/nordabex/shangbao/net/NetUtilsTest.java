/*
 * Tests NetUtils against a loopback HttpServer that echoes each request's method, raw query and
 * body, counting requests so a test can see when nothing left the device. It covers request
 * building from maps and strings, failures (a 404 gives null, and with no active network
 * httpRequest throws 网络不通 while doGet and doPost give null without a request), and an answer cache
 * that serves repeats until its files are backdated two hours.
 */
package com.nordabex.shangbao.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.nordabex.shangbao.net.NetUtils.RequestType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    static final String UTF_8 = NetUtils.EncodingType.UTF_8;

    Context context = RuntimeEnvironment.getApplication();
    NetUtils net = new NetUtils(context);
    AtomicInteger requests = new AtomicInteger();
    HttpServer server = echoServer();
    /**
     * Field initializers run in order, so server exists and its port is known when url is built.
     */
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";

    /** Answers each request with its method, query and body; /missing answers 404. */
    HttpServer echoServer() {
        try {
            // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
            HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            echo.createContext("/", exchange -> {
                requests.incrementAndGet();
                // The leading 回 checks that answers are decoded as UTF-8; a request without a
                // query echoes it as null.
                byte[] answer = ("回" + exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                // Headers must be sent before the body, and the length is in bytes, not
                // characters.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            echo.start();
            return echo;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void requestsWithMapAndStringParameters() throws Exception {
        assertEquals("回GET q=%E5%8F%B0+1 ", net.httpRequest(url, Map.of("q", "台 1"), UTF_8, RequestType.GET));
        // The URL already has ?, so the new parameters are joined with & and the query echoes as
        // a=1&b=2.
        assertEquals("回GET a=1&b=2 ", net.httpRequest(url + "?a=1", "b=2", UTF_8, RequestType.GET));
        // POST carries the parameters in the body, so the query echoes as null.
        assertEquals("回POST null q=%E5%8F%B0+1", net.httpRequest(url, Map.of("q", "台 1"), UTF_8, RequestType.POST));
        assertEquals("回POST null b=2", net.doPost(url, "b=2"));
        assertEquals("回GET b=2 ", net.doGet(url, Map.of("b", "2")));
    }

    @Test
    public void failuresThrowOrGiveNull() {
        // The 404 makes doGet return null, yet the request did reach the server, hence the count
        // of 1.
        assertNull(net.doGet(url.replace("echo", "missing"), "a=1"));
        assertEquals(1, requests.get());

        // With no active network NetUtils gives up before connecting, so the count is still 1
        // after three more calls.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            net.httpRequest(url, "a=1", UTF_8, RequestType.POST);
            fail();
        } catch (Exception e) {
            assertEquals("网络不通", e.getMessage());
        }
        assertNull(net.doPost(url, Map.of("a", "1")));
        assertNull(net.doGet(url, "a=1"));
        assertEquals(1, requests.get());
    }

    @Test
    public void cachedAnswersServeUntilTheyExpire() throws Exception {
        // The first call reaches the server; the identical second call is answered from the cache
        // with no request.
        String first = net.httpRequestCache(url, Map.of("shop", "7"), UTF_8, RequestType.GET);
        assertEquals("回GET shop=7 ", first);
        assertEquals(first, net.httpRequestCache(url, Map.of("shop", "7"), UTF_8, RequestType.GET));
        assertEquals(1, requests.get());
        // A POST with other parameters is not served from the GET's entry and reaches the server.
        assertEquals("回POST null n=1", net.httpRequestCache(url, "n=1", UTF_8, RequestType.POST));
        assertEquals(2, requests.get());

        // Reads NetCache's private directory and sets each cached file's last-modified time two
        // hours back (2 * 60 * 60 * 1000 ms), so the next identical GET goes to the server again.
        Field dir = NetCache.class.getDeclaredField("mSdcardDataDir");
        dir.setAccessible(true);
        for (File cached : new File((String) dir.get(NetCache.getInstance(context))).listFiles()) {
            cached.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        }
        net.httpRequestCache(url, Map.of("shop", "7"), UTF_8, RequestType.GET);
        assertEquals(3, requests.get());
    }
}
