/*
 * Builds and hands out one shared Apache HTTP client for HTTP/1.1 with UTF-8 content, a
 * device-based user agent, pooled connections and retries, and checks for an active network
 * connection. getClient creates the instance on its first call and returns that same instance
 * afterwards, and the private constructors keep other code from creating more. HTTPS sockets come
 * from the platform's session-caching SSL factory when reflection can reach it, and from Apache's
 * default factory otherwise. The HTTPS setup in getClient and isNetworkAvailable both read
 * App.context, so it must be set before either is called.
 */
package com.dradarel.guard2me.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ApacheClient extends DefaultHttpClient {
	/**
	 * The one shared client, which stays null until the first getClient call builds it and is not
	 * reassigned after that.
	 */
	private static ApacheClient httpClient = null;

	private ApacheClient() {
		super();
	}

	private ApacheClient(final HttpParams params) {
		super(params);
	}

	private ApacheClient(final ClientConnectionManager conman, final HttpParams params) {
		super(conman, params);
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot both see null and each
	 * build a client.
	 */
	public static synchronized ApacheClient getClient() {
		HttpParams myParams;
		SchemeRegistry schReg;
		ThreadSafeClientConnManager tccm;

		if (ApacheClient.httpClient == null) {
			myParams = new BasicHttpParams();

			HttpProtocolParams.setVersion(myParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(myParams, "UTF-8");
			// Expect: 100-continue makes the client send the request headers first and wait for
			// the server's go-ahead before it sends a body.
			HttpProtocolParams.setUseExpectContinue(myParams, true);
			HttpProtocolParams.setUserAgent(myParams, ApacheClient.getUserAgent(HttpProtocolParams.getUserAgent(myParams)));

			// Waits up to 8 s for a free pooled connection, 12 s to open a socket and 16 s without
			// incoming data, and allows at most 8 connections per route and 80 in total.
			ConnManagerParams.setTimeout(myParams, 8000);
			HttpConnectionParams.setConnectionTimeout(myParams, 12000);
			HttpConnectionParams.setSoTimeout(myParams, 16000);
			ConnManagerParams.setMaxConnectionsPerRoute(myParams, new ConnPerRouteBean(8));
			ConnManagerParams.setMaxTotalConnections(myParams, 80);

			// Create and initialize scheme registry
			schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", getHttpsSocketFactory(), 443));

			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// use the HttpClient.
			tccm = new ThreadSafeClientConnManager(myParams, schReg);
			ApacheClient.httpClient = new ApacheClient(tccm, myParams);

			// Retries a failed request up to 5 times, but never once the request has been fully
			// sent, so a request is not delivered twice.
			DefaultHttpRequestRetryHandler rh = new DefaultHttpRequestRetryHandler(5, false);

			ApacheClient.httpClient.setHttpRequestRetryHandler(rh);
		}

		return ApacheClient.httpClient;
	}

	public static boolean isNetworkAvailable() {
		// Network check
	    ConnectivityManager connMgr = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // Returns true only when there is an active network that reports itself connected, so a
	    // network that is still connecting counts as unavailable.
	    if (networkInfo == null || !networkInfo.isConnected()) {
			return false;
	    }
	    return true;
	}

	/**
	 * Looks up the platform's SSLCertificateSocketFactory.getHttpSocketFactory by reflection and
	 * calls it with an 8000 ms handshake timeout and an SSLSessionCache built on App.context. If
	 * any step throws, for example because a class or method is missing, it falls back to Apache's
	 * default SSLSocketFactory.
	 */
	private static SocketFactory getHttpsSocketFactory() {
		SocketFactory f;
		try {
			Class<?> cache = Class.forName("android.net.SSLSessionCache");
			Object sslcache =  cache.getConstructor(Context.class).newInstance(App.context);
			Class<?> cls = Class.forName("android.net.SSLCertificateSocketFactory");
			Method getHttp = cls.getMethod("getHttpSocketFactory", int.class, cache);
			f = (SocketFactory) getHttp.invoke(null, 8*1000, sslcache);
		} catch (Exception ex) {
			ex.printStackTrace();
			f = SSLSocketFactory.getSocketFactory();
		}
		return f;
	}

	/**
	 * Builds a fixed API prefix, then the device name, then "; Android; ", then the OS release and
	 * a closing parenthesis. The manufacturer is dropped when the model already contains it, so
	 * manufacturer Maker with model Maker X gives "Maker X", not "Maker Maker X".
	 */
	private static String getUserAgent(String defaultHttpClientUserAgent) {
		StringBuilder sb = new StringBuilder();
		sb.append("LnF RESTAPI/1.0 (");
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		if (model.contains(manufacturer)) {
			sb.append(model + "; Android; ");
		} else {
			sb.append(manufacturer + " " + model + "; Android; ");
		}
		sb.append(android.os.Build.VERSION.RELEASE + ")");
		return sb.toString();
	}
}
