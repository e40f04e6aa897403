/*
 * Talks to a printer over a Bluetooth RFCOMM socket, either connecting out to a device address
 * (open) or waiting for a device to connect in (listen). Both paths fill the same socket and
 * stream fields, set isOpened, clear rxBuffer and register a receiver that closes the link when
 * the system reports an ACL disconnect for that address. read and write need an open link, and any
 * I/O error in them calls close(true), which tears everything down and fires onClose. open,
 * listen, read, write, skipAvailable and setCallback all take the inherited lock(), while close
 * uses its own closeLocker, so the receiver can close the link during a read.
 */
package com.nordabex.printer;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @describe Bluetooth printer
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class BTPrinter extends PrinterIO {

    private static final String TAG = "BTPrinter";
    /**
     * open and listen both use this one service UUID, so the remote device must offer, or connect
     * to, a service record with the same UUID.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");         //must be

    private String address;
    private Context context;
    private BluetoothServerSocket serverSocket = null;
    private BluetoothSocket clientSocket = null;
    private DataInputStream inputStream = null;
    private DataOutputStream outputStream = null;

    /**
     * Atomic so read and write can test it without the lock, and so a read loop on one thread sees
     * a close made from the receiver or another thread.
     */
    private AtomicBoolean isOpened = new AtomicBoolean(false);
    private PrinterIOCallback callback = null;
    /**
     * Holds bytes already pulled from inputStream but not yet handed to a caller. read always
     * drains it first, so bytes left over from one read are returned by the next. It is cleared on
     * each successful connect and by skipAvailable.
     */
    private Vector<Byte> rxBuffer = new Vector<Byte>();

    /**
     * Kept separate from lock() so close can run while another thread holds lock() inside read or
     * write.
     */
    private final ReentrantLock closeLocker = new ReentrantLock();

    /**
     * Ignores disconnect events for other devices by comparing the event's address to the stored
     * one without regard to case, and closes with the callback only when they match.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if ((BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                    && device != null && device.getAddress().equalsIgnoreCase(address)) {
                close(true);
            }
        }
    };

    private IntentFilter filter = new IntentFilter();

    /**
     * The filter is a field reused across connections, so the hasAction checks keep repeated opens
     * from adding the same action twice.
     */
    private void registerReceiver() {
        if (!filter.hasAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        }

        if (!filter.hasAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        }

        context.registerReceiver(receiver, filter);
        Log.i(TAG, "RegisterReceiver");
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(receiver);
        Log.i(TAG,"UnregisterReceiver");
    }
    /**
     *  Connect to the specified bluetooth device
     *@param address
     *       <pre>Bluetooth address</pre>
     *@param context
     *       <pre>Context(for BroadcastReceiver)</pre>
     *@return true if connect successfully, else false
     */
    public boolean open(String address,Context context){
        // Argument and adapter errors are thrown to the outer catch, which only logs them, so
        // those cases fire no callback. When the printer is already open, the method returns true
        // without touching the existing link.
        lock();
        try{
            if(isOpened.get()){
                throw new Exception("Already open");
            }

            if(address == null){
                throw new Exception("Null Pointer address");
            }
            this.address = address;

            if(context == null){
                throw new Exception("Null Pointer context");
            }
            this.context = context;

            isOpened.set(false);

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if(btAdapter == null){
                throw new Exception("Null BluetoothAdapter");
            }

            // An address that getRemoteDevice rejects throws outside the inner try, so it also
            // ends in the outer catch with no callback.
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            try{
                clientSocket = device.createRfcommSocketToServiceRecord(uuid);

                //Connect
                try{
                    // connect blocks until the link is up or fails, and the streams are created
                    // only after it succeeds.
                    clientSocket.connect();
                    outputStream = new DataOutputStream(clientSocket.getOutputStream());
                    inputStream = new DataInputStream(clientSocket.getInputStream());
                    isOpened.set(true);
                }catch(Exception e){
                    Log.i(TAG,e.toString());
                    // On failure the half-made socket is closed and every stream field is nulled,
                    // so close and later opens see a clean state. The rethrown exception is caught
                    // just below, so execution still reaches the callback, which reports
                    // onOpenFailed.
                    try{
                        clientSocket.close();
                    }catch(Exception e1){
                        Log.i(TAG,e1.toString());
                    }finally{
                        clientSocket = null;
                        outputStream = null;
                        inputStream = null;
                    }
                    throw new Exception("Connect Failed");
                }
            }catch (Exception e){
                Log.i(TAG,e.toString());
            }

            if(isOpened.get()){
                Log.v(TAG,"Connected to "+address);
                rxBuffer.clear();
                // The receiver is registered only after a successful connect, which pairs it with
                // the unregisterReceiver call in close.
                registerReceiver();
            }

            // The callback runs while lock() is still held.
            if(callback != null){
                if(isOpened.get()){
                    callback.onOpen();
                }else{
                    callback.onOpenFailed();
                }
            }
        }catch(Exception e){
            Log.i(TAG,e.toString());
        }finally{
            unlock();
        }

        return isOpened.get();
    }

    /**
     * Server-side counterpart of open. It listens on an RFCOMM service record and waits up to
     * timeout milliseconds for one incoming connection. The address is not used to pick the peer;
     * it is stored so the receiver can match disconnect events and so it can be logged.
     */
    public boolean listen(String address, int timeout, Context context){
        lock();
        try{
            if(isOpened.get()){
                throw new Exception("Already open");
            }

            if(address == null){
                throw new Exception("Null Pointer address");
            }
            this.address = address;

            if(context == null){
                throw new Exception("Null Pointer context");
            }
            this.context = context;

            isOpened.set(false);

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if(btAdapter == null){
                throw new Exception("Null BluetoothAdapter");
            }

            // Discovery is cancelled before listening because an ongoing discovery scan competes
            // with connection setup on the adapter.
            btAdapter.cancelDiscovery();

            serverSocket = btAdapter.listenUsingRfcommWithServiceRecord("rfcomm",uuid);
            //connect

            try {
                // If accept times out or fails, the server socket is closed and cleared. The
                // thrown exception then lands in the outer catch, so in that case listen only
                // returns false and fires no callback.
                clientSocket = serverSocket.accept(timeout);
            }catch (Exception e){
                Log.i(TAG,e.toString());
                //close serverSocket
                try {
                    serverSocket.close();
                }catch (Exception e1){
                    Log.i(TAG,e1.toString());
                }finally {
                    serverSocket = null;
                }

                throw new Exception("Accept Failed");
            }

            // After a successful accept, serverSocket stays open and is closed only by close.
            try{
                outputStream = new DataOutputStream(clientSocket.getOutputStream());
                inputStream = new DataInputStream(clientSocket.getInputStream());
                isOpened.set(true);
            }catch (Exception e){
                Log.i(TAG,e.toString());

                //close client socket
                try{
                    clientSocket.close();
                }catch (Exception e1){
                    Log.i(TAG,e1.toString());
                }finally {
                    clientSocket = null;
                    outputStream = null;
                    inputStream = null;
                }

                // Like the accept failure, this ends in the outer catch, so every failure inside
                // listen is reported only through its false return; only open fires onOpenFailed.
                throw new Exception("Get Stream Failed");
            }

            if(isOpened.get()){
                Log.v(TAG,"Connected to "+address);
                rxBuffer.clear();
                registerReceiver();
            }

            if(callback != null){
                if(isOpened.get()){
                    callback.onOpen();
                }else{
                    callback.onOpenFailed();
                }
            }

        }catch (Exception e){
            Log.i(TAG,e.toString());
        }finally {
            unlock();
        }

        return isOpened.get();
    }

    /**
     *  Close the connection
     */
    @Override
    public void close(Boolean doCallback){

        // All steps run inside one try, so an exception from any step is logged and the steps
        // after it are skipped.
        closeLocker.lock();
        try{
            unregisterReceiver();

            //close serverSocket and clientSocket
            if(serverSocket != null){
                serverSocket.close();
            }
            if(clientSocket != null){
                clientSocket.close();
            }

            serverSocket = null;
            clientSocket = null;
            inputStream = null;
            outputStream = null;

            // read checks this flag on every pass, so a read running on another thread throws soon
            // after and returns -1.
            isOpened.set(false);
            // Every close issued inside this class, whether from the receiver, read or write,
            // passes true.
            if(doCallback&&callback != null){
                callback.onClose();
            }
        }catch(Exception e){
            Log.i(TAG,e.toString());
        }finally {
            closeLocker.unlock();
        }
    }

    /**
     *  Write data to bluetooth device
     *@param buffer
     *        <pre>Data buffer to write</pre>
     *@param offset
     *        <pre>Offset of the data buffer to write</pre>
     *@param count
     *        <pre>Length of data to write</pre>
     *@return Length of data writed,or -1 if failed
     */
    @Override
    public int write(byte[] buffer,int offset,int count){
        // Checked before taking the lock, so a closed printer fails at once with -1.
        if(!isOpened.get()){
            return -1;
        }

        lock();
        int nRet = -1;
        try{
            // The whole count is written and flushed in one call, so the result is either count or
            // -1, never a partial count. An I/O error closes the link and fires onClose.
            outputStream.write(buffer, offset, count);
            outputStream.flush();
            nRet = count;
        }catch(Exception e){
            Log.e(TAG,e.toString());
            close(true);
        }finally{
            unlock();
        }

        return nRet;
    }

    /**
     * Read data from the bluetooth device
     *
     *@param buffer
     *        <pre>Buffer to store readed data</pre>
     *@param offset
     *        <pre>Offset of buffer</pre>
     *@param bytesToRead
     *        <pre>Length of buffer</pre>
     *@param timeout
     *        <pre>Timeout of read operation</pre>
     *@return Length of data readed,or -1 if failed.
     */
    @Override
    public int read(byte[] buffer,int offset,int bytesToRead,int timeout){
        if(!isOpened.get()){
            return -1;
        }

        // Bytes reach the caller one at a time from rxBuffer. When it is empty, everything
        // inputStream reports as available is read in one block into rxBuffer. For example,
        // bytesToRead 4 with 6 bytes available reads all 6, returns 4 and leaves 2 in rxBuffer for
        // the next call.
        lock();
        int nRet = -1;
        try{
            int nBytesReaded = 0;
            long nStart = System.currentTimeMillis();
            // timeout is wall-clock milliseconds. When it runs out, the bytes gathered so far are
            // returned, which may be fewer than bytesToRead, and a timeout of 0 or less returns 0
            // at once.
            while(System.currentTimeMillis()-nStart < timeout){
                // Lets a close from the receiver or another thread end the wait; the exception
                // path returns -1.
                if(!isOpened.get()){
                    throw new Exception("Not Ready For read write");
                }

                if(nBytesReaded == bytesToRead){
                    break;
                }

                if(rxBuffer.size() > 0){
                    buffer[offset+nBytesReaded] = rxBuffer.get(0);
                    rxBuffer.remove(0);
                    nBytesReaded++;
                }else{
                    // Reading only what available() reports keeps read(data) from blocking, so the
                    // loop keeps checking both the timeout and isOpened.
                    int nReaded = inputStream.available();
                    if(nReaded > 0){
                        byte[] data = new byte[nReaded];
                        int nRead = inputStream.read(data);

                        if(nRead>0){
                            for(int i=0;i<nRead;i++){
                                rxBuffer.add(data[i]);
                            }
                        }
                    }else{
                        //wait for data
                        Thread.sleep(1);
                    }
                }
            }

            nRet = nBytesReaded;
        }catch(Exception e){
            Log.e(TAG,e.toString());
            close(true);
        }finally{
            unlock();
        }

        return nRet;
    }

    /**
     * Skip all the available data in the input buffer
     */
    @Override
    public void skipAvailable(){
        // Drops the bytes buffered here and the bytes the stream currently reports as available;
        // anything arriving later is kept. When not connected, inputStream is null and the
        // exception is only logged.
        lock();
        try{
            rxBuffer.clear();
            inputStream.skip(inputStream.available());
        }catch(Exception e){
            Log.i(TAG,e.toString());
        }finally{
            unlock();
        }
    }

    /**
     * Indicates whether connection is established
     * @return true if connection is established,else false
     */
    @Override
    public boolean isOpened(){
        return isOpened.get();
    }

    /**
     * Set under lock() so the callback cannot change while open or listen is deciding which
     * callback to fire.
     */
    public void setCallback(PrinterIOCallback callback){
        lock();
        try{
            this.callback = callback;
        }catch(Exception e){
            Log.i(TAG,e.toString());
        }finally{
            unlock();
        }
    }
}
