/*
 * Robolectric tests of BTPrinter. They open or listen on a fixed address, talk through the shadow
 * Bluetooth socket's input feeder and output sink, and simulate link loss with an ACL-disconnected
 * broadcast. Callback events are collected in NETPrinterTest's Events list and compared in order.
 */
package com.nordabex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BTPrinterTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    Context context = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BTPrinter printer = new BTPrinter();
    NETPrinterTest.Events events = new NETPrinterTest.Events();

    /** The socket the printer holds, which only the shadows let a test talk through. */
    public static <T> T field(Object owner, String name) throws Exception {
        // Looks only in the object's own class, so a field declared in a superclass is not found;
        // the cast to T is unchecked.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    void disconnect(String address) {
        // The broadcast is delivered through the main looper, which is idled at once so any
        // receiver runs before the next assertion.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWritesReadsAndClosesOnDisconnect() throws Exception {
        printer.setCallback(events);
        assertTrue(printer.open(ADDRESS, context));
        BluetoothSocket socket = field(printer, "clientSocket");

        assertEquals(2, printer.write(new byte[]{'O', 'K'}, 0, 2));
        byte[] got = new byte[2];
        // readFully blocks until both written bytes have reached the sink.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(got);
        assertArrayEquals(new byte[]{'O', 'K'}, got);

        // Six bytes are fed but only two are read; skipAvailable must then drop the other four, so
        // the later read with a 100 ms timeout gets 0.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{1, 2, 3, 4, 5, 6});
        byte[] buffer = new byte[4];
        assertEquals(2, printer.read(buffer, 0, 2, 2000));
        // Checks the first two bytes sum to 3, i.e. 1 + 2, the first two bytes fed.
        assertEquals(1, buffer[0] + buffer[1] - 2);
        printer.skipAvailable();
        assertEquals(0, printer.read(buffer, 0, 4, 100));

        // A disconnect from another address must leave the link open; only the printer's own
        // address closes it.
        disconnect("66:77:88:99:AA:BB");
        assertTrue(printer.isOpened());
        disconnect(ADDRESS);
        assertFalse(printer.isOpened());
        assertEquals(List.of("open", "close"), events);
        // After the link drops, write fails with -1.
        assertEquals(-1, printer.write(got, 0, 2));
    }

    @Test
    public void listenOpensWhenTheDeviceConnects() throws Exception {
        AtomicBoolean opened = new AtomicBoolean();
        // listen blocks until a device connects or the timeout passes, so it runs on its own
        // thread while the test plays the device.
        Thread listening = new Thread(() -> opened.set(printer.listen(ADDRESS, 5000, context)));
        listening.start();
        BluetoothServerSocket server;
        // Polls until listen has made its server socket, since the shadow can only accept a
        // connection on a socket that exists.
        while ((server = field(printer, "serverSocket")) == null) {
            Thread.sleep(10);
        }
        shadowOf(server).deviceConnected(adapter.getRemoteDevice(ADDRESS));
        // Waits for listen to return before its result is checked.
        listening.join();
        assertTrue(opened.get());
        assertTrue(printer.isOpened());
    }

    @Test
    public void listenFailsWhenNoDeviceComes() {
        printer.setCallback(events);
        // With no device in 100 ms, listen returns false and, unlike a failed open in
        // NETPrinterTest, reports no openFailed event.
        assertFalse(printer.listen(ADDRESS, 100, context));
        assertFalse(printer.isOpened());
        assertEquals(List.of(), events);
    }
}
