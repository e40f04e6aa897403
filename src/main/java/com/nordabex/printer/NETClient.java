package com.nordabex.printer;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A bare TCP connection, used by NETPrinter to probe that the printer still answers.
 */
public class NETClient {

    private static final String TAG = "NETClient";

    private Socket socket;

    /**
     * @return true if ip:port accepted a connection within timeout milliseconds
     */
    public boolean open(String ip, int port, int timeout) {
        close();
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), timeout);
            return true;
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            close();
            return false;
        }
    }

    public void close() {
        Socket s = socket;
        socket = null;
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }
}
