/*
 * Stand-in for the print service on a PC (printer type 1), which doesn't exist here. It answers
 * HTTP on loopback at the port given: GET / says how many jobs it has printed; POST /print takes
 * the form fields params and data, writes them to job-N.txt in the folder given and answers with
 * the job number and the data's line count.
 *
 * Run: java stubs/servers/com/nordabex/stubs/PcPrintService.java [port] [folder]
 */
package com.nordabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PcPrintService {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger jobs = new AtomicInteger();

    public PcPrintService(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        if (route.equals("GET /")) {
            answer = "PC打印服务：已打印" + jobs.get() + "单";
        } else if (route.equals("POST /print")) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String data = form.getOrDefault("data", "");
            int job = jobs.incrementAndGet();
            Files.writeString(new File(folder, "job-" + job + ".txt").toPath(),
                    "params: " + form.get("params") + "\n" + data);
            answer = "已打印第" + job + "单，共" + data.split("\n", -1).length + "行";
        } else {
            status = 404;
            answer = "no such page: " + route;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "pc-printouts");
        PcPrintService service = new PcPrintService(port, folder);
        System.out.println("PC print service on 127.0.0.1:" + service.getPort() + ", jobs in " + folder);
    }
}
