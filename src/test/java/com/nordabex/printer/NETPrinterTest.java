package com.nordabex.printer;

import static com.nordabex.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordabex.stubs.NetReceiptPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NETPrinterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    NETPrinter printer = new NETPrinter();
    Events events = new Events();

    /** What the printer reported through its callback, in order. */
    static class Events extends CopyOnWriteArrayList<String> implements PrinterIOCallback {
        public void onOpen() { add("open"); }
        public void onOpenFailed() { add("openFailed"); }
        public void onClose() { add("close"); }
    }

    @Test
    public void opensWritesReadsAndCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            printer.setCallback(events);
            assertTrue(printer.open("127.0.0.1", server.getLocalPort()));
            Socket peer = server.accept();

            assertEquals(3, printer.write(new byte[]{9, 'O', 'K', 7}, 1, 3));
            byte[] got = new byte[3];
            new java.io.DataInputStream(peer.getInputStream()).readFully(got);
            assertArrayEquals("OK\u0007".getBytes(), got);

            peer.getOutputStream().write(new byte[]{1, 2, 3, 4, 5, 6});
            byte[] buffer = new byte[10];
            assertEquals(4, printer.read(buffer, 0, 4, 2000));
            assertEquals(2, printer.read(buffer, 4, 6, 300));
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 0, 0, 0, 0}, buffer);

            // the heartbeat waits for the link to idle: no probe comes at once
            server.setSoTimeout(1000);
            try {
                server.accept();
                throw new AssertionError("probed without pause");
            } catch (SocketTimeoutException expected) {
            }

            printer.close(true);
            assertEquals(List.of("open", "close"), events);
            peer.setSoTimeout(2000);
            assertEquals(-1, peer.getInputStream().read());
            assertFalse(printer.isOpened());
            assertEquals(-1, printer.write(got, 0, 3));
            assertEquals(-1, printer.read(buffer, 0, 1, 100));
        }
    }

    @Test
    public void closedPortFailsToOpen() throws Exception {
        ServerSocket gone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        gone.close();
        printer.setCallback(events);
        assertFalse(printer.open("127.0.0.1", gone.getLocalPort()));
        assertEquals(List.of("openFailed"), events);
        assertFalse(printer.isOpened());
    }

    @Test
    public void printsOnTheStandInAndClosesWhenItGoesAway() throws Exception {
        File out = folder.getRoot();
        NetReceiptPrinter standIn = new NetReceiptPrinter(0, out);
        new Thread(standIn).start();
        printer.setCallback(events);
        assertTrue(printer.open("127.0.0.1", standIn.getPort()));
        assertEquals(5, printer.write("hello".getBytes(), 0, 5));
        File job = new File(out, "job-1.bin");
        waitFor(() -> job.length() == 5);
        assertEquals("hello", new String(Files.readAllBytes(job.toPath())));

        standIn.close();
        waitFor(() -> events.contains("close"));
        assertFalse(printer.isOpened());
        assertEquals(List.of("open", "close"), events);
    }
}
