/*
 * Stand-in for a network ESC/POS receipt printer, which can't be had here. It listens on loopback
 * at the port given (9100 by default), takes connections one after another and writes each
 * connection's bytes to job-N.bin in the folder given; where a job holds a GS v 0 raster image it
 * also writes that image as job-N.pbm, so a person can look at the printout. Connections that send
 * nothing (the app's heartbeat probes) leave no file.
 *
 * Run: java stubs/servers/com/nordabex/stubs/NetReceiptPrinter.java [port] [folder]
 */
package com.nordabex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class NetReceiptPrinter implements Runnable {
    private final ServerSocket server;
    private final File folder;
    private final AtomicInteger jobs = new AtomicInteger();

    public NetReceiptPrinter(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException closed) {
            // the printer was switched off
        }
    }

    /** The file grows as bytes come, since a client may keep its connection open. */
    private void serve(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        String name = null;
        try (socket; InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                job.write(buffer, 0, n);
                if (name == null) {
                    name = "job-" + jobs.incrementAndGet();
                }
                byte[] data = job.toByteArray();
                Files.write(new File(folder, name + ".bin").toPath(), data);
                byte[] pbm = toPbm(data);
                if (pbm != null) {
                    Files.write(new File(folder, name + ".pbm").toPath(), pbm);
                }
            }
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    /** The first complete GS v 0 image in data as a binary PBM (1 is black, as on the printer), or null. */
    static byte[] toPbm(byte[] d) {
        for (int i = 0; i + 8 <= d.length; i++) {
            if (d[i] == 0x1D && d[i + 1] == 'v' && d[i + 2] == '0') {
                int rowBytes = (d[i + 4] & 0xFF) | (d[i + 5] & 0xFF) << 8;
                int rows = (d[i + 6] & 0xFF) | (d[i + 7] & 0xFF) << 8;
                if (i + 8 + rowBytes * rows > d.length) {
                    return null;
                }
                byte[] header = ("P4\n" + rowBytes * 8 + " " + rows + "\n").getBytes(StandardCharsets.US_ASCII);
                byte[] pbm = Arrays.copyOf(header, header.length + rowBytes * rows);
                System.arraycopy(d, i + 8, pbm, header.length, rowBytes * rows);
                return pbm;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File folder = new File(args.length > 1 ? args[1] : "printouts");
        NetReceiptPrinter printer = new NetReceiptPrinter(port, folder);
        System.out.println("receipt printer on 127.0.0.1:" + printer.getPort() + ", printouts in " + folder);
        printer.run();
    }
}
