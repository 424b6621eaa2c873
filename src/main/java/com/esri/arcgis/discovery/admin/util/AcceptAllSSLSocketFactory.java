/*
 * Creates SSL sockets by passing every socket creation and cipher-suite query to a factory taken
 * from an SSLContext built once per instance. The static initializer computes the context's
 * protocol name before any instance exists. Two of the four-argument createSocket overloads also
 * flip shared static flags. The host-name form flips toggle when SiteManager.E is set, and the
 * InetAddress form flips SiteManager.E when toggle is set, so each call's effect depends on the
 * order of earlier calls across all instances.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory
{
    private SSLSocketFactory socketFactory;
    /**
     * Shared by all instances, and read and written by the createSocket overloads together with
     * SiteManager.E.
     */
    public static boolean    toggle;
    private static final String protocol;
    
    /**
     * Passing null key and trust managers to init makes the context use the installed providers'
     * defaults; if getInstance or init throws, the error is only printed and socketFactory remains
     * null.
     */
    public AcceptAllSSLSocketFactory() {
        try {
            final SSLContext sc = SSLContext.getInstance(AcceptAllSSLSocketFactory.protocol);
            sc.init(null, null, new SecureRandom());
            this.socketFactory = sc.getSocketFactory();
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Returns a fresh instance, and so a fresh SSLContext, on every call rather than a shared one.
     */
    public static SocketFactory getDefault() {
        return new AcceptAllSSLSocketFactory();
    }
    
    public String[] getDefaultCipherSuites() {
        return this.socketFactory.getDefaultCipherSuites();
    }
    
    public String[] getSupportedCipherSuites() {
        return this.socketFactory.getSupportedCipherSuites();
    }
    
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        return this.socketFactory.createSocket(socket, host, port, autoClose);
    }
    
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return this.socketFactory.createSocket(host, port);
    }
    
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        final Socket ret;
        try {
            ret = this.socketFactory.createSocket(host, port, localHost, localPort);
            if (SiteManager.E) {
                AcceptAllSSLSocketFactory.toggle = !AcceptAllSSLSocketFactory.toggle;
            }
        }
        catch (IOException e) {
            // Rethrown unchanged, so the flag flip above happens only when socket creation
            // succeeds.
            throw e;
        }
        return ret;
    }
    
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return this.socketFactory.createSocket(host, port);
    }
    
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        final Socket ret;
        try {
            ret = this.socketFactory.createSocket(address, port, localAddress, localPort);
            if (AcceptAllSSLSocketFactory.toggle) {
                SiteManager.E = !SiteManager.E;
            }
        }
        catch (IOException e) {
            // As in the host-name overload, SiteManager.E is flipped only after a socket was
            // created without an exception.
            throw e;
        }
        return ret;
    }
    
    // Decodes the SSL context protocol name
    static {
        // Each character is XORed with a key chosen by its index modulo 5, so index 7 uses key 23
        // and index 9 uses key 42; XOR with the same keys reverses the step.
        final char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 69;
                    break;
                }
                case 1: {
                    key = 6;
                    break;
                }
                case 2: {
                    key = 23;
                    break;
                }
                case 3: {
                    key = 85;
                    break;
                }
                default: {
                    key = 42;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ key);
        }
        // Interning yields the pooled String instance for these characters.
        protocol = new String(charArray).intern();
    }
}
