package com.solvira.babyfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class BabyFreeSecureServerModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;

    private AcceptThread mListenerThread;
    /**
     * Connection key to the last time, in milliseconds, that bytes moved in either direction; the
     * accept thread and both copy threads of every connection read and write it, hence the
     * concurrent map.
     */
    private static Map<String, Long> connectionTimeouts = new ConcurrentHashMap<>();
    /**
     * Connection key to the preference key ("BABYFREESERVERREADYS" or "BABYFREESERVERREADYV") that
     * the connection set to "1" when its first packets were recognised.
     */
    private static Map<String, String> streamTypes = new ConcurrentHashMap<>();

    static Map getConnectionTimeouts(){
        return connectionTimeouts;
    }

    static Map getStreamTypes(){
        return streamTypes;
    }

    /**
     * Clears "RTMPSERVER" at module creation so a value written by an earlier process is not read
     * before startServer publishes a fresh one.
     */
    BabyFreeSecureServerModule(ReactApplicationContext context){
        super(context);
        reactContext = context;
        SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
        preferencesSharedObject.edit().putString("RTMPSERVER", "").apply();
    }

    @Override
    public String getName() {
        return "BabyFreeSecureServerModule";
    }

    @ReactMethod
    public void startServer() {
        // Below Android N (API 24) no local relay is started and no listener thread exists, so
        // stopServer returns early on the same check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
            preferencesSharedObject.edit().putString("RTMPSERVER", "rtmp://stream.example:1935").apply();
            return;
        }
        Log.v("Sonuc", "MainApplication activityStarted");
        // Only a listener whose socket is bound blocks a restart; if binding failed, serverSocket
        // stayed null and a later call tries again.
        if(mListenerThread!=null && mListenerThread.serverSocket!=null) {
            Log.v("Sonuc", "mServer can not start again it is running on port " + mListenerThread.serverSocket.getLocalPort());
            return;
        }

        SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
        // Emptied first so the address is only present once the new AcceptThread has bound and
        // written its own port.
        preferencesSharedObject.edit().putString("RTMPSERVER", "").apply();

        // Clearing these maps also ends copy threads left from an earlier server, because each
        // loops only while its key is present.
        connectionTimeouts.clear();
        streamTypes.clear();

        // The constructor binds, publishes the port and starts the thread itself; no separate
        // start call is needed.
        mListenerThread = new AcceptThread();
    }

    @ReactMethod
    public void stopServer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;

        Log.v("Sonuc", "MainApplication activityStopped");
        // Closing the listener makes its blocked accept throw, which ends its loop; clearing the
        // maps afterwards makes every live copy thread leave its loop at the next check and run
        // its teardown.
        if(mListenerThread!=null) {
            try{
                mListenerThread.close();
                Log.v("Sonuc", "mListenerThread.kill() mServer OK");
            }
            catch (Exception ee){
                Log.v("Sonuc", "mListenerThread.kill(): mServer " + ee.toString());
            }
            finally{
                // Cleared even when close threw, so a following startServer is never refused by a
                // dead listener.
                mListenerThread = null;
            }

            SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
            preferencesSharedObject.edit().putString("RTMPSERVER", "").apply();

            connectionTimeouts.clear();
            streamTypes.clear();
        }
    }

    /**
     * Copies client bytes to the remote server and, from the first packets, detects whether the
     * client publishes or plays a stream.
     */
    class AppReaderThread extends Thread{
        Socket clientSocket;
        SSLSocket remoteSocket;
        String connectionKey;
        InputStream clientInput;
        OutputStream remoteOutput;

        AppReaderThread(Socket clientSocket, SSLSocket remoteSocket, String connectionKey, InputStream clientInput, OutputStream remoteOutput){
            this.clientSocket = clientSocket;
            this.remoteSocket = remoteSocket;
            this.connectionKey = connectionKey;
            this.clientInput = clientInput;
            this.remoteOutput = remoteOutput;
        }

        @Override
        public void run() {
            try {
                Log.v("Sonuc", "AppReader Thread Created");
                byte[] bytes;
                int byteCount;
                String startD="";
                int searchAnalytics=0;
                int analyticsFound=0;
                // The username and last camera names are read once per connection; later changes
                // to these preferences do not affect a running connection.
                SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
                String userName = preferencesSharedObject.getString("username","");
                String lastCamera = preferencesSharedObject.getString("lastcamera","");
                while (connectionTimeouts.get(connectionKey)!=null) {
                    // The buffer is sized by available(), so when nothing is waiting the read gets
                    // a zero-length array and returns 0 at once per the InputStream contract; the
                    // loop therefore polls instead of blocking, letting it see the timeout and a
                    // removed key.
                    bytes = new byte[clientInput.available()];
                    byteCount = (clientInput.read(bytes));
                    if ( byteCount > 0 ) {
                        bytes = Arrays.copyOfRange(bytes, 0, byteCount);
                        remoteOutput.write(bytes);
                        // Sending refreshes the shared timestamp, so traffic in this direction
                        // also keeps the opposite thread from timing out.
                        connectionTimeouts.put(connectionKey, Calendar.getInstance().getTimeInMillis());
                        // Inspect the first packets to tell a publishing stream from a playing one
                        if(searchAnalytics<10 && analyticsFound==0){
                            // At most 10 data-carrying reads are appended as UTF-8 text; a packet
                            // holding the username and "releaseStream" marks a publisher, one
                            // holding the last camera name, "play" and "getStreamLength" marks a
                            // player, and either match stops the inspection.
                            searchAnalytics += 1;
                            startD += new String(bytes, StandardCharsets.UTF_8);
                            if(startD.contains(userName) && startD.contains("releaseStream")){
                                analyticsFound = 1;
                                // Recorded before the flag is set so teardown knows which flag to
                                // reset to "0".
                                streamTypes.put(connectionKey, "BABYFREESERVERREADYS");
                                preferencesSharedObject.edit().putString("BABYFREESERVERREADYS","1").apply();
                                startD = "";
                            }
                            else if(startD.contains(lastCamera) && startD.contains("play") && startD.contains("getStreamLength")){
                                analyticsFound = 1;
                                streamTypes.put(connectionKey, "BABYFREESERVERREADYV");
                                preferencesSharedObject.edit().putString("BABYFREESERVERREADYV","1").apply();
                                startD="";

                            }
                        }
                    }
                    try{
                        // Ends the connection after 30000 ms without traffic either way: with the
                        // last activity at 100000, a check at 130001 gives 100000 < 100001 and
                        // breaks. If the key was removed meanwhile, get returns null, unboxing
                        // throws, the catch ignores it and the loop condition then exits.
                        if(connectionTimeouts.get(connectionKey) < Calendar.getInstance().getTimeInMillis()-30000){
                            Log.v("Sonuc","Timeout:"+connectionKey+" "+streamTypes.get(connectionKey));
                            break;
                        }
                    }
                    catch (Exception ee2){
                    }
                    // The 1 ms pause keeps the polling loop from spinning while no data arrives.
                    Thread.sleep(1);
                }

                // The flag is reset before streamTypes loses the key, since the key's entry names
                // which flag to reset.
                try{
                    if(streamTypes.get(connectionKey)!=null){
                        preferencesSharedObject.edit().putString(streamTypes.get(connectionKey),"0").apply();
                    }
                }
                catch (Exception eeee){
                }

                // Each teardown step has its own try so that one failure, such as a socket the
                // partner thread already closed, does not skip the remaining steps.
                try{
                    remoteSocket.shutdownInput();
                }
                catch (Exception ee3){
                }
                try{
                    remoteSocket.shutdownOutput();
                }
                catch (Exception ee4){
                }
                try{
                    remoteSocket.close();
                }
                catch (Exception ee5){
                }

                try{
                    clientSocket.close();
                }
                catch (Exception ee6){
                }
                try{
                    // Removing the key is what makes the partner thread leave its loop; closing
                    // remoteSocket above also unblocks a partner waiting in read.
                    connectionTimeouts.remove(connectionKey); //In any case remove connectionKey
                }
                catch (Exception ee8){
                }
                try{
                    streamTypes.remove(connectionKey);
                }
                catch (Exception ee7){
                }
                Log.v("Sonuc","AppReader Socket Closed:"+connectionKey);

            } catch (Exception e) {
                // Any exception, such as a write to a socket the partner closed, leads to the same
                // teardown as a normal exit.
                Log.v("Sonuc", "AppReader Thread IO error " + e.toString());
                try{
                    if(streamTypes.get(connectionKey)!=null){
                        SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
                        preferencesSharedObject.edit().putString(streamTypes.get(connectionKey),"0").apply();
                    }
                }
                catch (Exception eee){
                }

                try{
                    remoteSocket.shutdownInput();
                }
                catch (Exception ee3){
                }
                try{
                    remoteSocket.shutdownOutput();
                }
                catch (Exception ee4){
                }
                try{
                    remoteSocket.close();
                }
                catch (Exception ee5){
                }
                try{
                    clientSocket.close();
                }
                catch (Exception ee6){
                }
                try{
                    connectionTimeouts.remove(connectionKey);  //In any case remove connectionKey
                }
                catch (Exception ee8){
                }
                try{
                    streamTypes.remove(connectionKey);
                }
                catch (Exception ee7){
                }

                Log.v("Sonuc","AppReader Socket Closed:"+connectionKey);
            }
        }
    }

    /**
     * Copies remote-server bytes back to the client; unlike AppReaderThread its read blocks, so it
     * leaves its loop on end of stream, on an exception after the sockets are closed, or on a
     * timeout or missing key noticed once a read returns.
     */
    class RemoteReaderThread extends Thread{
        Socket clientSocket;
        SSLSocket remoteSocket;
        String connectionKey;
        InputStream remoteInput;
        OutputStream clientOutput;

        RemoteReaderThread(Socket clientSocket, SSLSocket remoteSocket, String connectionKey, InputStream remoteInput, OutputStream clientOutput){
            this.clientSocket = clientSocket;
            this.remoteSocket = remoteSocket;
            this.connectionKey = connectionKey;
            this.remoteInput = remoteInput;
            this.clientOutput = clientOutput;
        }

        @Override
        public void run() {
            try {
                Log.v("Sonuc", "BabyFreeReader  Thread Created");

                int byteCount;
                byte[] bytes;
                while (connectionTimeouts.get(connectionKey)!=null) {
                    // A fresh 4096-byte buffer per read; only the bytes actually read are
                    // forwarded.
                    bytes = new byte[4096];
                    byteCount = (remoteInput.read(bytes));
                    // A -1 means the remote server closed its side, which ends the connection.
                    if (byteCount < 0) {
                        break;
                    }
                    if (byteCount > 0) {
                        byte[] exactBytes  = Arrays.copyOfRange(bytes, 0, byteCount);
                        clientOutput.write(exactBytes);
                        // Shares the same timestamp entry as AppReaderThread, so data from the
                        // server also keeps the client-side loop alive.
                        connectionTimeouts.put(connectionKey, Calendar.getInstance().getTimeInMillis());
                    }

                    try{
                        if(connectionTimeouts.get(connectionKey) < Calendar.getInstance().getTimeInMillis()-30000){
                            Log.v("Sonuc","Timeout:"+connectionKey+" "+streamTypes.get(connectionKey));
                            break;
                        }
                    }
                    catch (Exception ee2){
                    }
                    Thread.sleep(1);
                }

                // Both copy threads run this teardown; whichever runs second meets sockets already
                // closed and keys already removed, and its catches absorb the resulting errors.
                try{
                    if(streamTypes.get(connectionKey)!=null){
                        SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
                        preferencesSharedObject.edit().putString(streamTypes.get(connectionKey),"0").apply();
                    }
                }
                catch (Exception eee){
                }
                try{
                    remoteSocket.shutdownInput();
                }
                catch (Exception ee3){
                }
                try{
                    remoteSocket.shutdownOutput();
                }
                catch (Exception ee4){
                }
                try{
                    remoteSocket.close();
                }
                catch (Exception ee5){
                }
                try{
                    clientSocket.close();
                }
                catch (Exception ee6){
                }
                try{
                    connectionTimeouts.remove(connectionKey);  //In any case remove connectionKey
                }
                catch (Exception ee8){
                }
                try{
                    streamTypes.remove(connectionKey);
                }
                catch (Exception ee7){
                }

                Log.v("Sonuc","BabyFreeReader Socket Closed:"+connectionKey);

            } catch (Exception e) {
                Log.v("Sonuc", "BabyFreeReader Thread IO error " + e.toString());
                try{
                    if(streamTypes.get(connectionKey)!=null){
                        SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
                        preferencesSharedObject.edit().putString(streamTypes.get(connectionKey),"0").apply();
                    }
                }
                catch (Exception eee){
                }

                try{
                    remoteSocket.shutdownInput();
                }
                catch (Exception ee3){
                }
                try{
                    remoteSocket.shutdownOutput();
                }
                catch (Exception ee4){
                }
                try{
                    remoteSocket.close();
                }
                catch (Exception ee5){
                }
                try{
                    clientSocket.close();
                }
                catch (Exception ee6){
                }
                try{
                    connectionTimeouts.remove(connectionKey);  //In any case remove connectionKey
                }
                catch (Exception ee8){
                }
                try{
                    streamTypes.remove(connectionKey);
                }
                catch (Exception ee7){
                }
                Log.v("Sonuc","BabyFreeReader Socket Closed:"+connectionKey);
            }
        }
    }

    /**
     * Owns the listening socket and accepts clients until the socket is closed or accept fails.
     */
    class AcceptThread extends Thread implements Runnable {
        ServerSocket serverSocket;

        public AcceptThread(){
            SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);

            try {
                // Port 0 lets the system choose a free port, the backlog is 50, and binding to
                // loopback means only clients on the device can connect.
                serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                int port = this.serverSocket.getLocalPort();
                preferencesSharedObject.edit().putString("RTMPSERVER", "rtmp://127.0.0.1:"+port).apply();
                Log.v("Sonuc","mServer started on port "+port);
                // Started only after a successful bind; on IOException the thread never runs and
                // serverSocket stays null.
                start();
            } catch (IOException e) {
                Log.v("Sonuc", "mServer StartServer() Error:"+e.toString());
            }
        }

        public void close() {
            try {
                SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
                preferencesSharedObject.edit().putString("RTMPSERVER", "").apply();
                // Closing the socket makes the blocked accept in run throw, which breaks the loop
                // and ends the thread.
                this.serverSocket.close();
                Log.v("Sonuc", "mServer.close()");
            } catch (IOException e) {
                Log.v("Sonuc", "mServer.close() Error:" + e.toString());
            }
            this.serverSocket = null;
        }

        @Override
        public void run() {
            Socket socket;
            Log.v("Sonuc", "mServer run start");

            while (true) {
                try {
                    socket = serverSocket.accept();
                    String connectionKey = socket.getInetAddress().getHostAddress()+":"+socket.getPort();
                    // Registered before the copy threads start, because they exit at once if the
                    // key is absent.
                    connectionTimeouts.put(connectionKey, Calendar.getInstance().getTimeInMillis());
                    Log.v("Sonuc", "New socket opened for:" + connectionKey);
                    try{
                        // Relay the local client over TLS to the remote server
                        SSLSocket remoteSocket;
                        // Uses the platform's default TLS factory and trust store; the connect
                        // waits at most 30000 ms.
                        remoteSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                        SocketAddress socketAddress = new InetSocketAddress("stream.example", 19350);
                        remoteSocket.connect(socketAddress, 30000);
                        // The handshake also checks that the certificate names the server's host.
                        SSLParameters sslParameters = remoteSocket.getSSLParameters();
                        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                        remoteSocket.setSSLParameters(sslParameters);
                        // The handshake is run here so that a failure reaches the catch below
                        // before any copy thread starts.
                        remoteSocket.startHandshake();

                        InputStream clientInputStream;
                        OutputStream clientOutputStream;
                        InputStream serverInputStream;
                        OutputStream serverOutputStream;
                        clientInputStream = socket.getInputStream();
                        clientOutputStream = socket.getOutputStream();
                        serverInputStream = remoteSocket.getInputStream();
                        serverOutputStream = remoteSocket.getOutputStream();
                        // Both threads share the same socket pair and key, so either one finishing
                        // tears down the whole connection.
                        new AppReaderThread(socket, remoteSocket, connectionKey, clientInputStream, serverOutputStream).start();
                        new RemoteReaderThread(socket, remoteSocket, connectionKey, serverInputStream, clientOutputStream).start();
                        Log.v("Sonuc", "BabyFree server connected for:" + connectionKey);
                    }
                    catch (Exception ee){
                        // On a failed remote connection the client's connection is dropped, and
                        // both readiness flags are set to "0", whatever kind of stream the client
                        // intended.
                        SharedPreferences preferencesSharedObject = reactContext.getSharedPreferences("react-native",Context.MODE_PRIVATE);
                        preferencesSharedObject.edit().putString("BABYFREESERVERREADYV","0").apply();
                        preferencesSharedObject.edit().putString("BABYFREESERVERREADYS","0").apply();
                        try{
                            socket.close();
                        }
                        catch (Exception ee6){
                        }
                        Log.v("Sonuc", "BabyFree server could not connect:" + ee.toString());
                    }
                    Thread.sleep(1);

                } catch (Exception e) {
                    // Any failure of accept, including the one caused by close, ends the loop; no
                    // new listener is started here.
                    Log.v("Sonuc", "IO error " + e.toString());
                    break;
                }
            }
            Log.v("Sonuc", "End!");
        }
    }
}
