/*
 * Serves cached image bytes over HTTP on a loopback port, so article HTML can point at large
 * images by URL instead of embedding them. addImage starts the server if needed, stores the item
 * under an MD5 of its URL and returns that id. run accepts one connection at a time, reads the
 * request line, and answers "/imageid/<id>" with the stored bytes and "/test/<x>" with "okay:<x>"
 * through HttpResultBuilder. stop closes the socket to end the loop. imageBuffer is shared between
 * caller threads and the server thread and is always accessed under its own lock.
 */
package com.fendelix.wapedia.android.wapediacache;

import android.os.Handler;
import android.os.Message;

import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.wapedia.android.WapediaConfig;
import com.fendelix.wapedia.android.tools.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class ImageProxy implements Runnable {

    private static final int MESSAGE_TEST_RETURN = 1;
    
    private int port = 0;
    private WapediaConfig wapediaconfig = null;
    /**
     * Every access is synchronized on this map; entries stay until clear() is called.
     */
    private HashMap<String, ResourceItem> imageBuffer = new HashMap<String, ResourceItem>(); 
    private Thread thread = null;
    private boolean stopProxy = false;
    private boolean stopProxyIfFinished = false;
    private ServerSocket serverSocket = null;
    
    private int testedOnNetworkState = -10;
    
    public ImageProxy(WapediaConfig wapediaconfig) {
        this.wapediaconfig = wapediaconfig;        
    }

    public void clear() {
        synchronized (imageBuffer) {
            imageBuffer.clear();            
        }
    }
    
    /**
     * Interrupting the thread does not end a blocked accept(). Closing the socket makes accept()
     * throw, and the loop then sees stopProxy and exits.
     */
    public synchronized void stop() {
        stopProxy = true;
        if (thread != null) {
            thread.interrupt();
        }
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
        }
    }

    public synchronized void stopIfFinished() {
        stopProxyIfFinished = true;
    }
    
    public void setWapediaConfig(WapediaConfig wapediaconfig) {
        this.wapediaconfig = wapediaconfig;
    }
    
    /**
     * Returns false when there is no configuration, when an HTTP proxy host is set, when the user
     * agent contains a specific device string, or when the preference "feature_imageproxy" is 1.
     * Otherwise it starts the server and reports whether a port was bound.
     */
    public boolean useProxy() {
        if (wapediaconfig == null) {
            return false; 
        } else if (wapediaconfig.getProxyHost() != null && ! wapediaconfig.getProxyHost().equals("")) {
            // using proxy
            return false;
        } else if (wapediaconfig.getUserAgent() != null && wapediaconfig.getUserAgent().contains("GT-I9000")) {
            return false;
        } else {
            if (wapediaconfig != null) {
                int f = wapediaconfig.getSharedPreferences().getInt("feature_imageproxy", 0);
                if (f == 1) return false; 
            }
            
            start();
            return port != 0;
        }
    }
    
    public synchronized void start() {
        
        if (thread == null) {

            byte[] loopback4 = new byte[4];
            loopback4[0] = (byte) 127;
            loopback4[3] = (byte) 1;

            port = 0;
            // Tries ports upward from 4000 until a bind succeeds; for example, if 4000 is taken,
            // 4001 is used. The backlog is 10 connections.
            int tryPort = 4000;
            while (port == 0) {
                try {
                    serverSocket = new ServerSocket(tryPort, 10, InetAddress.getByAddress(loopback4));
                }
                catch (Exception e) {
                    serverSocket = null;
                    tryPort++;
                }
                if (serverSocket != null) {
                    port = tryPort;
                }
            }

            if (serverSocket != null) {
                stopProxy = false;
                stopProxyIfFinished = false;
                // run() executes on this new thread until stopped.
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    Handler imageProxyMessageHandler = new Handler() {
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
                
                case MESSAGE_TEST_RETURN: {
                    ResourceItem resitem = (ResourceItem) msg.obj;
                    if (resitem != null && resitem.getContentType() != null && resitem.getContentType().equals("imageproxy/testokay") && resitem.getContentString() != null) {
                        if (resitem.getContentString().equals("okay:" + testedOnNetworkState)) {
                            
                        } else {
                            
                        }
                    } else {                        
                    }
                }
            }            
        }
    };
    
    public String addImage(ResourceItem imageResource) {
        start();
        // The same URL, ignoring its ref, always gives the same id, so adding it again replaces
        // the stored item under an unchanged URL.
        String id = MiscUtils.md5(imageResource.getUrl().toStringWithoutRef());
        synchronized (imageBuffer) {
            imageBuffer.put(id, imageResource);
        }
        return id;
    }
    
    public int getPort() {
        return port;
    }

    public void run() {
        
        String str;
        while (! stopProxy) {
            try {
                if (! serverSocket.isClosed()) {                
                    // Blocks until a client connects. Each client is served fully on this thread
                    // before the next accept().
                    Socket client = serverSocket.accept();

                    int p;
                    String url = "";
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                client.getInputStream()), 1000);

                        // The remaining request headers are read and thrown away up to the blank
                        // line that ends them.
                        do {
                            str = in.readLine();
                            if (str.startsWith("GET ")) {
                                p = str.lastIndexOf(" ");
                                // For example, "GET /imageid/abc HTTP/1.1" yields "/imageid/abc",
                                // the text between "GET " and the last space.
                                url = str.substring(4, p);
                            }
                        } while ((str != null) && (!str.equals("")));

                    }
                    catch (Exception e) {
                        // a broken request leaves url as it is
                    }

                    if (url.startsWith("/test/")) {

                        HttpResultBuilder result = new HttpResultBuilder();
                        result.addHeader("Content-Type", "imageproxy/testokay");
                        // For example, "/test/3" is answered with the body "okay:3".
                        result.setBody("okay:" + url.substring(6));
                        result.sendToSocket(client);
                        
                    } else if (url.startsWith("/imageid/")) {

                        String imageId = url.substring(9);
                        // A trailing slash is dropped, so "/imageid/abc/" looks up "abc".
                        if (imageId.endsWith("/")) imageId = imageId.substring(0, imageId.length()-1);
                        ResourceItem imageResource;
                        synchronized (imageBuffer) {
                            imageResource = imageBuffer.get(imageId);
                        }

                        // An unknown id gets no response at all; the connection is simply closed.
                        if (imageResource != null) {
                            HttpResultBuilder result = new HttpResultBuilder();
                            if (imageResource.getContentBytes() != null) {
                                result.setBody(imageResource.getContentBytes());
                            }
                            // The item's own type replaces the default text/html.
                            result.addHeader("Content-Type", imageResource.getContentType());
                            result.sendToSocket(client);
                        }
                    }
                    // Closing the socket marks the end of the response for the client, since no
                    // length header is sent.
                    client.close();
                    
                } else {
                    // Also reached after stop() has closed the socket, so the loop ends either
                    // way.
                    stopProxy = true;                
                }
            } catch (IOException e) {
            }
        }
        
        // Resetting thread and port lets a later start() open a new server; start() waits until
        // this server is closed.
        synchronized (this) {
            thread = null;
            port = 0;
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
    }

}
