/*
 * Forwards each message it handles to a listener held through a weak reference. The first
 * construction builds one Volley request queue, stored in a static field that every later instance
 * shares. Below API level 20 that queue uses a socket factory limiting each socket to TLSv1.2.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.mileno.B2BLib.ebook0010.BaseApplication;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class VolleyHandler extends Handler {
    /**
     * Created by the first constructor and shared from then on; later constructors leave it
     * unchanged.
     */
    private static RequestQueue requestQueue;

    static {
        new LinkedList<>();
    }

    /**
     * Weak, so the handler does not keep the listener alive; once the listener is collected,
     * messages are dropped.
     */
    private WeakReference<MessageListener> listener;

    public VolleyHandler(BaseApplication application, MessageListener listener) {
        super();
        this.listener = new WeakReference<MessageListener>(listener);
        application.getSettings();
        application.getDatabase();
        application.getResourceHelper();

        if (requestQueue == null) {
        	int apiVersion = Build.VERSION.SDK_INT;

        	HurlStack httpStack = null;

        	// 구버전 단말에서는 TLSv1.2를 직접 활성화
        	if (apiVersion < Build.VERSION_CODES.KITKAT_WATCH) {
        		// If building the TLS context fails, httpStack stays null and
        		// Volley.newRequestQueue picks its own default stack, so the queue is still
        		// created.
        		SSLContext sslContext = null;
        		try {
        			sslContext = SSLContext.getInstance("TLSv1.2");
        			// Null key managers, trust managers and random source make the context use the
        			// platform defaults.
        			sslContext.init(null, null, null);
        			TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(sslContext);
        			httpStack = new HurlStack(null, tlsSocketFactory);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}

        	requestQueue = Volley.newRequestQueue(application.getApplicationContext(), httpStack);
        }
    }

    /**
     * Clears the old reference before replacing it, so the previous listener gets no further
     * messages from this handler.
     */
    public void setListener(MessageListener listener) {
        if (this.listener != null)
            this.listener.clear();

        this.listener = new WeakReference<MessageListener>(listener);
    }

    public interface MessageListener {
        void onMessage(Message message);
    }

    @Override
    public void handleMessage(Message msg) {
        // Checked on every message, because the listener may have been collected since the last
        // one.
        if (listener != null && listener.get() != null) {
            listener.get().onMessage(msg);
        }
    }

    /**
     * Wraps the context's socket factory. Each createSocket variant restricts the new socket's
     * enabled protocols to TLSv1.2; the cipher suite lists are passed straight through.
     */
    public static class TlsSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory socketFactory;

        public TlsSocketFactory(SSLContext sslContext) {
            this.socketFactory = sslContext.getSocketFactory();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // The result is cast to SSLSocket because setEnabledProtocols exists only there; this
            // overload layers TLS over the existing socket s.
            SSLSocket sslSocket = (SSLSocket) this.socketFactory.createSocket(s, host, port, autoClose);

            // 프로토콜 설정
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});

            return sslSocket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.socketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.socketFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            SSLSocket sslSocket = (SSLSocket) this.socketFactory.createSocket(host, port);

            // 프로토콜 설정
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});

            return sslSocket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket sslSocket = (SSLSocket) this.socketFactory.createSocket(host, port);

            // 프로토콜 설정
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});

            return sslSocket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            SSLSocket sslSocket = (SSLSocket) this.socketFactory.createSocket(host, port, localHost, localPort);

            // 프로토콜 설정
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});

            return sslSocket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            SSLSocket sslSocket = (SSLSocket) this.socketFactory.createSocket(address, port, localAddress, localPort);

            // 프로토콜 설정
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});

            return sslSocket;
        }
    }
}
