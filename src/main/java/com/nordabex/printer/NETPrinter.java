/*
 * Talks to a printer over a TCP socket to ip and port: read and write need an open connection, and
 * an I/O error in either calls close(true). Each successful open starts a heartbeat thread that
 * periodically checks, through netClient, that the printer can be reached, and closes the
 * connection when a check fails. nIdleTime carries the time of the last activity between the I/O
 * methods and that thread. The I/O methods and the heartbeat check take the inherited lock(),
 * while close uses mCloseLocker so it can run during a read.
 */
package com.nordabex.printer;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.BASE)
public class NETPrinter extends PrinterIO{
    private NETClient netClient;

    private static final String TAG = "NETPrinter";

    private Socket clientSocket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private AtomicBoolean isOpened;
    private PrinterIOCallback callback;
    private Vector<Byte> rxBuffer;
    private String ip;
    private int port;

    /**
     * Wall-clock milliseconds of the last successful write, read or heartbeat check; it is first
     * set when a connection opens.
     */
    private AtomicLong nIdleTime;
    private final ReentrantLock mCloseLocker;

    public NETPrinter(){
        netClient = new NETClient();
        clientSocket = null;
        inputStream = null;
        outputStream = null;

        isOpened = new AtomicBoolean(false);
        callback = null;

        rxBuffer = new Vector<Byte>();

        nIdleTime = new AtomicLong(0);

        mCloseLocker = new ReentrantLock();
    }

    /**
     * Connection errors are logged and fall through to onOpenFailed. A null ip or an already open
     * connection is thrown to the outer catch and skips the callback; in the already-open case the
     * method returns true.
     */
    public boolean open(String ip,int port){
        lock();
        try{
            if(isOpened.get()){
                throw new Exception("Already open");
            }

            if(ip == null){
                throw new Exception("Null Pointer IPAddress");
            }
            this.ip = ip;
            this.port = port;

            isOpened.set(false);

            try{
                SocketAddress socketAddress = new InetSocketAddress(ip, port);
                clientSocket = new Socket();

                // Waits at most 5000 ms to connect. TCP_NODELAY turns off Nagle's algorithm, so
                // each flushed write is sent without waiting to be combined with later ones.
                clientSocket.connect(socketAddress, 5000);
                clientSocket.setSendBufferSize(512);
                clientSocket.setTcpNoDelay(true);
                outputStream = new DataOutputStream(clientSocket.getOutputStream());
                inputStream = new DataInputStream(clientSocket.getInputStream());

                isOpened.set(true);
            }catch(Exception e){
                //Connect failed
                Log.e(TAG,e.toString());
                // Every socket field is nulled, so a failed attempt leaves the same state as a
                // closed printer.
                try{
                    clientSocket.close();
                }catch(Exception e1){
                    Log.i(TAG,e1.toString());
                }finally{
                    clientSocket = null;
                    outputStream = null;
                    inputStream = null;
                }
            }

            if(isOpened.get()){
                Log.v(TAG,"Connected to "+ip+":"+port);
                rxBuffer.clear();
                nIdleTime.set(System.currentTimeMillis());
                // One heartbeat thread is started per successful open, and it ends by itself once
                // isOpened turns false.
                new Thread(new HeartBeatRunnable()).start();
            }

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

    @Override
    public void close(Boolean doCallback){
        mCloseLocker.lock();
        try{
            //Close netClient for heart beat;
            netClient.close();

            //Close
            if(clientSocket != null){
                // Shutting down input makes a read still waiting on this socket see end of stream;
                // closing then releases the socket and ends the connection.
                clientSocket.shutdownInput();
                clientSocket.close();
            }

            clientSocket = null;
            inputStream = null;
            outputStream = null;

            // The heartbeat thread and any read loop check this flag, so both stop on their next
            // pass.
            isOpened.set(false);

            if(doCallback&&callback != null){
                callback.onClose();
            }
        }catch(Exception e){
            Log.i(TAG,e.toString());
        }finally {
            mCloseLocker.unlock();
        }
    }

    @Override
    public int write(byte[] buffer,int offset,int count){
        if(!isOpened.get()){
            return -1;
        }

        lock();
        try{
            outputStream.write(buffer, offset, count);
            outputStream.flush();
            // Successful writes count as activity for the heartbeat.
            nIdleTime.set(System.currentTimeMillis());

            return count;
        }catch(Exception e){
            Log.e(TAG,e.toString());
            close(true);
            return -1;
        }finally{
            unlock();
        }
    }

    @Override
    public int read(byte[] buffer,int offset,int bytesToRead,int timeout){
        if(!isOpened.get()){
            return -1;
        }

        // Bytes reach the caller one at a time from rxBuffer, which is refilled with everything
        // inputStream reports as available; extra bytes wait for the next call. When timeout
        // milliseconds pass, the bytes gathered so far are returned, and a timeout of 0 or less
        // returns 0.
        lock();
        try{
            int nBytesReaded = 0;
            long nStart = System.currentTimeMillis();
            while(System.currentTimeMillis()-nStart < timeout){
                if(!isOpened.get()){
                    throw new Exception("Not Ready For Read Write");
                }

                if(nBytesReaded == bytesToRead){
                    break;
                }

                if(rxBuffer.size() > 0){
                    buffer[offset+nBytesReaded] = rxBuffer.get(0);
                    rxBuffer.remove(0);
                    nBytesReaded++;
                }else{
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

            // Any read that ends by count or by timeout counts as activity, even one that returned
            // zero bytes.
            nIdleTime.set(System.currentTimeMillis());
            return nBytesReaded;
        }catch(Exception e){
            Log.e(TAG, e.toString());
            close(true);
            return -1;
        }finally{
            unlock();
        }
    }

    @Override
    public void skipAvailable(){
        // Drops buffered and currently available bytes; while closed, the null stream makes this
        // only log an exception.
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

    @Override
    public boolean isOpened(){
        return isOpened.get();
    }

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

    /**
     * Holds lock() for the whole check, so the check waits for any read or write in progress and
     * blocks new ones while it runs. The result is whatever netClient.open reports for ip and port
     * within timeout milliseconds.
     */
    private boolean heartBeat(int timeout){
        lock();
        boolean bRet = false;
        try{
            bRet = netClient.open(ip, port, timeout);
            netClient.close();
        }catch(Exception e){
            Log.i(TAG,e.toString());
        }finally{
            unlock();
        }
        return bRet;
    }

    /**
     * Polls every millisecond until the printer is closed; throwing Not Opened is how it leaves
     * the loop.
     */
    private class HeartBeatRunnable implements Runnable{
        @Override
        public void run() {

            Log.i(TAG,"Heart Beating...Enter");
            // The snapshot is refreshed only after a check, so activity that read or write records
            // between checks does not delay the next one. Checks therefore start about 3000 ms
            // apart, plus up to 10000 ms for each check itself.
            long nIdleTime_Stock = nIdleTime.get();
            try {
                while(true){
                    if(!isOpened()){
                        throw new Exception("Not Opened");
                    }

                    if(System.currentTimeMillis()-nIdleTime_Stock > 3000){
                        Log.i(TAG,"Heart Beating...");
                        boolean bRet = heartBeat(10000);
                        if(bRet){
                            Log.i(TAG,"................Success");
                            nIdleTime.set(System.currentTimeMillis());
                        }else{
                            Log.i(TAG,"................Failed");
                            // A failed check closes the connection with onClose; on the next pass
                            // isOpened is false and the thread exits.
                            close(true);
                        }
                        nIdleTime_Stock = nIdleTime.get();
                    }
                    Thread.sleep(1);
                }
            }catch (Exception e){
                Log.i(TAG,e.toString());
            }
            Log.i(TAG,"Heart Beating...Exit");
        }
    }
}
