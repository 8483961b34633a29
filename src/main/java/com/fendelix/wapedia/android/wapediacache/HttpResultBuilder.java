/*
 * Collects headers and one body, either text or bytes, and writes them as a raw HTTP response to a
 * client socket. Callers set the body and headers first and then call one of the send methods. The
 * status line depends on errorMessage and on whether a "Location" header is present. A "text/html"
 * Content-Type is added on construction and can be replaced with addHeader.
 */
package com.fendelix.wapedia.android.wapediacache;

import com.fendelix.wapedia.android.tools.WLog;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpResultBuilder {

    private StringBuffer htmlbody = null;
    private byte[] binbody = null;
    private String errorMessage = null;
    
    /**
     * Because this is a HashMap, headers are written in no fixed order, and adding a name a second
     * time replaces its earlier value.
     */
    private HashMap<String, String> header = new HashMap<String, String>();
    
    public HttpResultBuilder() {
        // Default type; a later addHeader("Content-Type", ...) overwrites it, because the key is
        // matched exactly.
        addHeader("Content-Type", "text/html");
    }
    
    /**
     * The String is copied into a new buffer, while the StringBuffer overload keeps the caller's
     * buffer, so later changes to that buffer are sent.
     */
    public void setBody(String b) {
        htmlbody = new StringBuffer(b);
    }
    
    public void setBody(StringBuffer b) {
        htmlbody = b;
    }
    
    public void setBody(byte[] b) {
        binbody = b;
    }
    
    /**
     * Creates a buffer if none is set. Otherwise it appends to the existing one, which may be a
     * buffer passed in through setBody.
     */
    public void appendBody(String b) {
        if (htmlbody == null) htmlbody = new StringBuffer();
        htmlbody.append(b);
    }
    
    public void addHeader(String name, String value) {
        header.put(name, value);
    }
    
    public void sendToSocket(Socket client) {
        
        try {
            // The 20000-byte buffer collects the whole response until the final flush. The stream
            // is not closed here; the socket owner closes it.
            BufferedOutputStream out  = new BufferedOutputStream(client.getOutputStream(), 20000);
            // The status is 404 when errorMessage is set, 301 when a Location header exists, and
            // 200 otherwise.
            if (errorMessage != null) {
                out.write(("HTTP/1.1 404 not found\r\n").getBytes());
            } else {
                if (header.containsKey("Location")) {
                    WLog.v("urlcache", "resultbuilder redirect");
                    out.write(("HTTP/1.0 301 Moved Permanently\r\n").getBytes());                
                } else {
                    out.write(("HTTP/1.1 200 OK\r\n").getBytes());
                }
            }
            // No Content-Length is written unless a caller adds one, so the client learns where
            // the body ends when the connection closes.
            out.write(("Connection: close\r\n").getBytes());
            if (header.size() > 0) {
                Iterator<Map.Entry<String, String>> headerIterator = header.entrySet().iterator();
                while (headerIterator.hasNext()) {
                    Map.Entry<String, String> entry = headerIterator.next();
                    out.write((entry.getKey() + ": " + entry.getValue() + "\r\n").getBytes());
                }
            }
            // The empty line ends the header block.
            out.write(("\r\n").getBytes());
            // The text body is used ahead of the byte body and is encoded with the platform
            // default charset.
            if (htmlbody != null) {
                out.write(htmlbody.toString().getBytes());    
            } else if (binbody != null) {
                out.write(binbody);
            } else {
                if (errorMessage != null) {
                    out.write(("<html><head><title>proxyerror: " + errorMessage + "</title></head><body><br><br><br><br><br>error: " + errorMessage + "</body></html>").getBytes());
                } else {
                    out.write("<br><br><br><br><br>error: no body".getBytes());
                }
            }
            out.flush();            
        } catch (Exception e) {
            WLog.v("urlcache", "resultbuilder: error on send to client:" + e);
        }
    }
    
    /**
     * Writes only the body, plus a status line in the 404 and 301 cases; a normal response gets no
     * status line or headers.
     */
    public void sendToSocketWithoutHttpHeader(Socket client) {
        
        try {
            BufferedOutputStream out  = new BufferedOutputStream(client.getOutputStream(), 20000);
            if (errorMessage != null) {
                out.write(("HTTP/1.1 404 not found\r\n").getBytes());
            } else {            
                if (header.containsKey("Location")) {
                    WLog.v("urlcache", "resultbuilder redirect");
                    out.write(("HTTP/1.0 301 Moved Permanently\r\n").getBytes());                   
                }
            }
            
            if (htmlbody != null) {
                out.write(htmlbody.toString().getBytes());    
            } else if (binbody != null) {
                out.write(binbody);
            } else {
                if (errorMessage != null) {
                    out.write(("<html><head><title>proxyerror: " + errorMessage + "</title></head><body><br><br><br><br><br>error: " + errorMessage + "</body></html>").getBytes());
                } else {
                    out.write("<br><br><br><br><br>error: no body".getBytes());
                }
            }
            out.flush();            
        } catch (Exception e) {
            WLog.v("urlcache", "resultbuilder: error on send to client:" + e);
        }
    }

}
