/*
 * Runs MyHttpRequest objects synchronously through one reused Apache DefaultHttpClient that has
 * fixed timeouts and buffer size. executeRequest asks the request to build its HttpRequestBase and
 * executes it. It then hands the raw response back to the request to build a MyHttpResponse, and
 * tells an optional listener at the start and at the finish. destroy shuts down the shared
 * client's connection manager.
 */
package com.selsaria.viewerplus.core.networking;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.androidlogger.annotation.XRLogDisable;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@XRLogDisable
public class MyHttpClient {

	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	/**
	 * Timeouts are in milliseconds: 20 s to connect and 60 s to wait for data.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 60000;

	private DefaultHttpClient mClient;
	private OnRequestListener mOnRequestListener;

	public interface OnRequestListener {

		public void onRequestStart(final HttpRequestBase request, final long startTime);

		public void onRequestFinish(final MyHttpResponse response, final long durationTime);
	}

	public MyHttpClient() {
		this(false);
	}

	public MyHttpClient(final boolean threadSafe) {
		mClient = this.createHttpClient(threadSafe);
	}

	/**
	 * When threadSafe is false, the plain client with its default connection manager is returned.
	 */
	private DefaultHttpClient createHttpClient(final boolean threadSafe) {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);
		// Set the protocol version and user agent and use a thread-safe connection manager.
		if (threadSafe) {
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUserAgent(params, "Android");
			// Reuses the first client's scheme registry and the same params object, so the
			// timeouts and socket settings above carry over; the first client is then dropped.
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		}
		return client;
	}

	public MyHttpResponse executeRequest(final MyHttpRequest request) {
		final long startTimeMillis = System.currentTimeMillis();
		XRLog.d("Start request...");
		final HttpRequestBase baseRequest = request.buildRequest();
		if (mOnRequestListener != null) {
			mOnRequestListener.onRequestStart(baseRequest, startTimeMillis);
		}
		HttpResponse httpResponse = null;
		try {
			// A missing client is recreated in thread-safe mode before the request is executed.
			if (mClient == null) {
				mClient = this.createHttpClient(true);
			}
			httpResponse = mClient.execute(baseRequest);
		} catch (final IOException e) {
			// Failures are swallowed, so httpResponse stays null and buildResponse receives null.
			e.printStackTrace();
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		}
		final MyHttpResponse myHttpResponse = request.buildResponse(httpResponse);
		// The duration covers execution and buildResponse, which reads the whole body, so 2500 ms
		// logs as 2.5 sec.
		final long durationTimeMillis = System.currentTimeMillis() - startTimeMillis;
		XRLog.d("Request finished! (Duration: " + (durationTimeMillis / 1000f) + " sec)");
		if (mOnRequestListener != null) {
			mOnRequestListener.onRequestFinish(myHttpResponse, durationTimeMillis);
		}
		return myHttpResponse;
	}

	/**
	 * Clean up this client's connection manager and connections.
	 */
	public void destroy() {
		mClient.getConnectionManager().shutdown();
	}

	public CookieStore getCookieStore() {
		return mClient.getCookieStore();
	}

}
