package com.selsaria.viewerplus.core.networking;

import android.os.AsyncTask;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.androidlogger.annotation.XRLogDisable;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

@XRLogDisable
public class MyHttpRequest {

	public interface LoggerListener {

		public void onLog(final String log);
	}

	/**
	 * Initial body buffer size and read chunk size, in bytes. Connections time out after 20 s and
	 * reads after 60 s without data.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
	private static final int DEFAULT_SOCKET_TIMEOUT = 60000;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;

	/**
	 * Enumerator of the possible output modes
	 * 
	 */
	public enum MyHttpRequestOutputMode {
		FILE, RESPONSE_DATA, FILE_AND_RESPONSE_DATA
	}

	/**
	 * Represents the type of a MyHttpRequest
	 * 
	 */
	public enum MyHttpRequestType {
		HEAD, GET, POST, PUT, DELETE
	}

	public static MyHttpRequest getNewInstance(final String requestUrl, final MyHttpRequestType requestType) {
		return MyHttpRequest.getNewInstance(requestUrl, requestType, null);
	}

	public static MyHttpRequest getNewInstance(final String requestUrl, final MyHttpRequestType requestType,
			final LoggerListener loggerListener) {
		return new MyHttpRequest(requestUrl, requestType, loggerListener);
	}

	private HttpRequestBase mHttpRequestBase;
	private HttpRequestAsyncTask mRequestTask;

	private HttpEntity mHttpEntity;

	// Represents the type of this HTTP request
	private MyHttpRequestType mRequestType;

	// Defines the output mode. By default the output mode is only RESPONSE_DATA
	private MyHttpRequestOutputMode mOutputMode = MyHttpRequestOutputMode.RESPONSE_DATA;

	// Define if the response must be saved into mFileOut file
	private boolean mEnableOutFile = false;

	// Saves the response data of a successful HTTP request into mFileOut file
	private File mFileOut;

	// Represents the network connection timeout, in milliseconds
	private int mConnectionTimeout;
	// Time to focus on reading data from socket, in milliseconds
	private int mSocketTimeout;

	// Stores the query string parameters to append to the base URL
	private List<NameValuePair> mQueryStringParamsList;

	// Stores the POST parameters to append to this HTTP request
	private List<NameValuePair> mPostParamsToAppendList;

	// Stores the HTTP headers to append to this HTTP request
	private List<Header> mHeadersToAppendList;

	// Stores the HTTP headers to set to this HTTP request
	private List<Header> mHeadersToSetList;

	// Reference to the MyHttpRequestCallback object
	private WeakReference<MyHttpRequestCallback> mWeakMyHttpRequestCallback;
	private MyHttpRequestCallback mMyHttpRequestCallback;

	// Represents the base URL of this HTTP request
	private String mBaseURL;

	// Represents the ID of this HTTP request
	private String mRequestId;

	// Represents the object that will listen to logger events
	private LoggerListener mLoggerListener;

	/**
	 * Constructor
	 * 
	 * @param requestUrl
	 *            is the base URL of this HTTP request
	 * @param requestType
	 *            represents the type of this HTTP request
	 * @param loggerListener
	 *            represents the object that will listen to logger events
	 */
	private MyHttpRequest(final String requestUrl, final MyHttpRequestType requestType,
			final LoggerListener loggerListener) {
		// Set the base URL
		mBaseURL = requestUrl;
		// Set the HTTP request type
		mRequestType = requestType;
		// Set the default connection timeout
		mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		// Set the default socket timeout
		mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
		// Instantiate the list of query string params
		mQueryStringParamsList = new ArrayList<NameValuePair>();
		// Instantiate the list of post params
		mPostParamsToAppendList = new ArrayList<NameValuePair>();
		mHeadersToAppendList = new ArrayList<Header>();
		mHeadersToSetList = new ArrayList<Header>();
		// Clear the MyHttpRequestCallback reference and the weak reference
		mWeakMyHttpRequestCallback = null;
		mMyHttpRequestCallback = null;
		// Set the logger listener
		mLoggerListener = loggerListener;
	}

	public String getBaseUrl() {
		return mBaseURL;
	}

	// ************************************************************
	// ************** POST PARAMETER MANAGEMENT *******************
	// REMARK: The post param management has a different behavior,
	// please do not use it for the QUERY STRING PARAMS!
	// ************************************************************
	/**
	 * Adds to this HTTP request a new POST parameter
	 * 
	 * @param paramName
	 *            is the name of the parameter to add
	 * @param paramValue
	 *            is the value of the parameter to add
	 * @return a reference to the MyHttpRequest object to which this method is
	 *         called
	 */
	public MyHttpRequest addPostParam(final String paramName, final String paramValue) {
		if (mPostParamsToAppendList == null) {
			mPostParamsToAppendList = new ArrayList<NameValuePair>();
		}
		mPostParamsToAppendList.add(new BasicNameValuePair(paramName, paramValue));
		return this;
	}

	/**
	 * Adds to this HTTP request a new POST parameter
	 * 
	 * @param paramName
	 *            is the name of the parameter to add
	 * @param paramValue
	 *            is the integer value of the parameter to add
	 * @return a reference to the MyHttpRequest object to which this method is
	 *         called
	 */
	public MyHttpRequest addPostParam(final String paramName, final int paramValue) {
		this.addPostParam(paramName, String.valueOf(paramValue));
		return this;
	}

	/**
	 * Adds a list of post params to the list of params of this HTTP request.
	 * 
	 * @param paramsList
	 *            is the list of NameValuePair to add
	 * @return a reference to the MyHttpRequest object to which this method is
	 *         called
	 */
	public MyHttpRequest addPostParams(final List<NameValuePair> paramsList) {
		if (mPostParamsToAppendList == null) {
			mPostParamsToAppendList = new ArrayList<NameValuePair>();
		}
		if (paramsList != null) {
			mPostParamsToAppendList.addAll(paramsList);
		}
		return this;
	}

	public MyHttpRequest addPostParams(final Map<String, String> paramsList) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public MyHttpRequest setPostParams(final Map<String, String> params) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public MyHttpRequest setPostParams(final List<NameValuePair> params) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	public void setEntity(final HttpEntity httpEntity) {
		mHttpEntity = httpEntity;
	}

	/**
	 * Returns a list of NameValuePair objects that contains all the POST
	 * parameter of this HTTP request
	 * 
	 * @return a reference to the list of NameValuePair objects of this HTTP
	 *         request
	 */
	public List<NameValuePair> getPostParams() {
		return mPostParamsToAppendList;
	}

	// *************************************************************************
	// **************** QUERY STRING PARAMETER MANAGEMENT **********************
	// *************************************************************************
	/**
	 * Adds a new query string param to this HTTP request
	 * 
	 * @param paramName
	 *            is the name of the parameter to add
	 * @param paramValue
	 *            is the value of the parameter to add
	 * @return a reference to the MyHttpRequest object to which this method is
	 *         called
	 */
	public MyHttpRequest addQueryStringParam(final String paramName, final String paramValue) {
		mQueryStringParamsList.add(new BasicNameValuePair(paramName, paramValue));
		return this;
	}

	/**
	 * Adds a new integer query string param to this HTTP request
	 * 
	 * @param paramName
	 *            is the name of the parameter to add
	 * @param paramValue
	 *            is the integer value of the parameter to add
	 * @return a reference to the MyHttpRequest object to which this method is
	 *         called
	 */
	public MyHttpRequest addQueryStringParam(final String paramName, final int paramValue) {
		this.addQueryStringParam(paramName, String.valueOf(paramValue));
		return this;
	}

	/**
	 * Adds a list of query string parms to the list of params of this HTTP
	 * request.
	 * 
	 * @param paramsList
	 *            is the list of NameValuePair to add
	 * @return a reference to the MyHttpRequest object to which this method is
	 *         called
	 */
	public MyHttpRequest addQueryStringParams(final List<NameValuePair> paramsList) {
		if (paramsList != null) {
			mQueryStringParamsList.addAll(paramsList);
		}
		return this;
	}

	/**
	 * Map iteration order decides parameter order in the URL and therefore the request id.
	 */
	public MyHttpRequest addQueryStringParams(final Map<String, String> paramsList) {
		if (paramsList != null) {
			for (final String paramName : paramsList.keySet()) {
				mQueryStringParamsList.add(new BasicNameValuePair(paramName, paramsList.get(paramName)));
			}
		}
		return this;
	}

	public MyHttpRequest setQueryStringParams(final Map<String, String> paramsList) {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	/**
	 * Returns a list of NameValuePair objects that contains all the query
	 * string parameter of this HTTP request
	 * 
	 * @return a reference to the list of NameValuePair objects of this HTTP
	 *         request
	 */
	public List<NameValuePair> getQueryStringParams() {
		return mQueryStringParamsList;
	}

	public MyHttpRequest addHeaderParam(final String paramName, final String paramValue) {
		mHeadersToAppendList.add(new BasicHeader(paramName, paramValue));
		return this;
	}

	public MyHttpRequest addHeaderParam(final String header, final int paramValue) {
		this.addHeaderParam(header, String.valueOf(paramValue));
		return this;
	}

	/**
	 * params must not be null; unlike addQueryStringParams there is no null check.
	 */
	public MyHttpRequest addHeaderParams(final Map<String, String> params) {
		for (final String paramName : params.keySet()) {
			this.addHeaderParam(paramName, params.get(paramName));
		}
		return this;
	}

	/**
	 * This queues the header. buildRequest applies it with setHeader, replacing same-name headers
	 * at that point.
	 */
	public MyHttpRequest setHeaderParam(final String header, final String value) {
		mHeadersToSetList.add(new BasicHeader(header, value));
		return this;
	}

	/**
	 * params must not be null; map iteration order decides which value wins for repeated names.
	 */
	public MyHttpRequest setHeaderParams(final Map<String, String> params) {
		for (final String paramName : params.keySet()) {
			this.setHeaderParam(paramName, params.get(paramName));
		}
		return this;
	}

	public void setSocketTimeout(final int millis) {
		mSocketTimeout = millis;
	}

	public void setConnectionTimeout(final int millis) {
		mConnectionTimeout = millis;
	}

	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	public AsyncTask.Status getStatus() {
		// Stays PENDING until executeAsyncRequest creates the task. Use through MyHttpClient never
		// changes it.
		return mRequestTask == null ? AsyncTask.Status.PENDING : mRequestTask.getStatus();
	}

	/**
	 * Executes this HTTP request in a background thread. A callback can be
	 * specified once completed. This callback is a strong reference
	 * 
	 * @param myHttpRequestCallback
	 *            is a callback to capture the response once got
	 * @deprecated
	 */
	@Deprecated
	public void executeAsyncRequest(final MyHttpRequestCallback myHttpRequestCallback) {
		this.executeAsyncRequest(myHttpRequestCallback, false);
	}

	/**
	 * Executes this HTTP request in a background thread. A callback can be
	 * specified once completed.
	 * 
	 * @param myHttpRequestCallback
	 *            is a callback to capture the response once got
	 * @param useWeakRef
	 *            is used to specify the type of callback reference (strong or
	 *            weak)
	 * @deprecated
	 */
	@Deprecated
	public void executeAsyncRequest(final MyHttpRequestCallback myHttpRequestCallback, final boolean useWeakRef) {
		// THREAD_POOL_EXECUTOR lets several requests run in parallel.
		this.executeAsyncRequest(myHttpRequestCallback, AsyncTask.THREAD_POOL_EXECUTOR, useWeakRef);
	}

	/**
	 * Executes this HTTP request in a background thread. A callback can be
	 * specified once completed.
	 * 
	 * @param callback
	 *            is a callback to capture the response once got
	 * @param executor
	 * @param weak
	 *            is used to specify the type of callback reference (strong or
	 *            weak)
	 * @deprecated
	 */
	@Deprecated
	public void executeAsyncRequest(final MyHttpRequestCallback callback, final Executor executor, final boolean weak) {
		// mHttpRequestBase is assigned by buildRequest. Once this request has been built, here or
		// through MyHttpClient, another execution throws.
		if (mHttpRequestBase != null) {
			throw new IllegalStateException("Cannot support multiple execution");
		}
		this.setRequestCallback(callback, weak);
		mRequestTask = new HttpRequestAsyncTask();
		mRequestTask.executeOnExecutor(executor);
	}

	/**
	 * Executes this HTTP request in a blocking mode
	 * 
	 * @return <code>MyHttpResponse</code> representing the HTTP response
	 * @deprecated
	 */
	@Deprecated
	public MyHttpResponse executeSyncRequest() {
		throw new UnsupportedOperationException("Operation not yet supported!");
	}

	/**
	 * Creates and configures a DefaultHttpClient object
	 * 
	 * @return the DefaultHttpClient object
	 * @deprecated
	 */
	@Deprecated
	private DefaultHttpClient createDefaultHttpClient() {
		// Create the HTTP client
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		// Get the parameters
		final HttpParams httpClientParams = httpClient.getParams();
		/**
		 * Set the timeout in milliseconds until a connection is established.
		 * The default value is zero, that means the timeout is not used.
		 */
		HttpConnectionParams.setConnectionTimeout(httpClientParams, mConnectionTimeout);
		/**
		 * Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		 * the timeout for waiting for data.
		 */
		HttpConnectionParams.setSoTimeout(httpClientParams, mSocketTimeout);
		// Disables Nagle's algorithm so small request packets are sent without delay.
		HttpConnectionParams.setTcpNoDelay(httpClientParams, true);
		HttpConnectionParams.setSocketBufferSize(httpClientParams, DEFAULT_SOCKET_BUFFER_SIZE);
		HttpProtocolParams.setVersion(httpClientParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpClientParams, "Android");
		return httpClient;
	}

	/**
	 * Creates and executes the HTTP request. Then builds the MyHttpResponse.
	 * 
	 * @param httpClient
	 *            is the <code>DefaultHttpClient</code> object
	 * @return the {@link MyHttpResponse MyHttpResponse} response of the HTTP
	 *         request
	 */
	private MyHttpResponse makeRequest(final DefaultHttpClient httpClient) {
		// Builds the request
		this.buildRequest();
		// Represents the response object
		HttpResponse httpResponse = null;
		// Used to evaluate the response evaluation time
		long startTime, durationTime;
		// This timing covers execute only; building the response is timed separately below.
		startTime = System.currentTimeMillis();
		XRLog.d(this.log("Start request..."));
		try {
			// Only IOException is caught. On it httpResponse stays null and flows on as a null
			// response.
			if (mHttpRequestBase != null) {
				httpResponse = httpClient.execute(mHttpRequestBase);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		durationTime = System.currentTimeMillis() - startTime;
		XRLog.d(this.log("Request finished! (Duration: " + (durationTime / 1000f) + " sec)"));
		startTime = System.currentTimeMillis();
		XRLog.d(this.log("Start preparing response..."));

		// Builds the response
		final MyHttpResponse myResponse;
		myResponse = this.buildResponse(httpResponse);
		durationTime = System.currentTimeMillis() - startTime;
		XRLog.d(this.log("Preparing response done! (Duration: " + (durationTime / 1000f) + " sec)"));
		// makeRequest runs in doInBackground, so onBeforeFinish runs on the worker thread, before
		// onPostExecute delivers the result.
		this.notifyBeforeRequestResult(myResponse);
		return myResponse;
	}

	/**
	 * Builds this HTTP request
	 * 
	 * @return HttpRequestBase object of this HTTP request
	 */
	HttpRequestBase buildRequest() {
		// Builds the request
		final String url = this.appendQueryStringParamsToUrl(mBaseURL, mQueryStringParamsList);
		XRLog.d(this.log("*** Request URL: " + url));
		XRLog.d(this.log("Request TYPE: " + mRequestType));
		// The request id is an md5 of url, type, appended headers, set headers and POST params,
		// concatenated in that order from each list's toString. The entity from setEntity is not
		// part of it, so two requests that differ only in entity share an id.
		String requestStringToHash = url;
		requestStringToHash += mRequestType;
		mHttpRequestBase = this.createRequest(url);
		// createRequest returns null when the type is null or building the body throws. mRequestId
		// is then left as it was.
		if (mHttpRequestBase == null) {
			XRLog.e(this.log("Error creating HTTP request!"));
			return null;
		}
		// Configure headers
		if (mHeadersToAppendList != null) {
			for (final Header headerToAppend : mHeadersToAppendList) {
				mHttpRequestBase.addHeader(headerToAppend);
			}
			requestStringToHash += mHeadersToAppendList.toString();
		}
		// Set headers are applied after appended ones. setHeader replaces any header of the same
		// name, so a set header wins over an appended one, and among set headers the last with a
		// given name wins.
		if (mHeadersToSetList != null) {
			for (final Header headerToSet : mHeadersToSetList) {
				mHttpRequestBase.setHeader(headerToSet);
			}
			requestStringToHash += mHeadersToSetList.toString();
		}
		final Header[] requestHeaderList = mHttpRequestBase.getAllHeaders();
		for (int i = 0; i < requestHeaderList.length; i++) {
			XRLog.d(this.log("HTTP Request Header | " + requestHeaderList[i].getName() + " : "
					+ requestHeaderList[i].getValue()));
		}

		if (mPostParamsToAppendList != null) {
			requestStringToHash += mPostParamsToAppendList.toString();
		}

		XRLog.d("requestStringToHash: " + requestStringToHash);
		mRequestId = this.buildRequestId(requestStringToHash);
		XRLog.d("requestId: " + mRequestId);

		return mHttpRequestBase;
	}

	/**
	 * Builds the response of this HTTP request
	 * 
	 * @param httpResponse
	 *            is the {@link HttpResponse HttpResponse} response of this HTTP
	 *            request
	 * @return MyHttpResponse object of this HTTP request
	 */
	MyHttpResponse buildResponse(final HttpResponse httpResponse) {
		// Represents the response buffer of this HTTP request
		BufferedInputStream bis = null;
		// Represents the output stream used to store the file result of the HTTP
		// request
		OutputStream fos = null;

		// Represents the MyHttpResponse representing the response of this HTTP
		// request
		MyHttpResponse myResponse = null;
		long expectedContentLenght;
		// A null httpResponse, as left by a failed execute, yields a null MyHttpResponse, which
		// notifyRequestResult reports through onRequestError.
		if (httpResponse == null) {
			XRLog.w(this.log("HTTP Response is null!"));
		} else {
			myResponse = new MyHttpResponse();
			// Sets the response status line
			final StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine != null) {
				XRLog.d(this.log("HTTP Response status code: " + statusLine.getStatusCode()));
				myResponse.setStatusLine(statusLine);
			}

			// Sets the response headers
			final Header[] headerList = httpResponse.getAllHeaders();
			for (int i = 0; i < headerList.length; i++) {
				XRLog.d(this.log("HTTP Response Header | " + headerList[i].getName() + " : "
						+ headerList[i].getValue()));
			}
			myResponse.setHeaders(headerList);
			final HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				try {
					bis = new BufferedInputStream(entity.getContent());
					if (bis != null) {
						expectedContentLenght = entity.getContentLength();
						// getContentLength is -1 when the length is unknown. A length above
						// Integer.MAX_VALUE throws here; the exception is caught below and the
						// response is returned without a body.
						if (expectedContentLenght > Integer.MAX_VALUE) {
							throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
						}
						int buffersize = (int) expectedContentLenght;
						// An unknown or zero length falls back to 1024. ByteArrayBuffer grows as
						// data is appended, so this is only the initial capacity.
						if (expectedContentLenght <= 0) {
							buffersize = DEFAULT_BUFFER_SIZE;
						}
						try {
							ByteArrayBuffer buffer = new ByteArrayBuffer(buffersize);
							try {
								// if response belongs to 2xx class save it into
								// a file (OUTPUT MODE == FILE or
								// FILE_AND_RESPONSE_DATA) set in mFileOut
								final int httpStatusCode = statusLine.getStatusCode();
								// Only a 2xx body goes to mFileOut. For other status codes the
								// body is still read into memory, but the file is not opened.
								if (mEnableOutFile && httpStatusCode >= 200 && httpStatusCode < 300) {
									XRLog.d("save response into file: " + mFileOut.getAbsolutePath());
									fos = new FileOutputStream(mFileOut);
								}
								// read response body
								final byte[] data = new byte[DEFAULT_BUFFER_SIZE];
								// Reads in 1024-byte chunks and copies each one to the file (if
								// open) and to the memory buffer, so even FILE mode holds the
								// whole body in memory.
								while (true) {
									int len = bis.read(data);
									if (len == -1) {
										break;
									}
									if (fos != null) {
										fos.write(data, 0, len);
									}
									buffer.append(data, 0, len);
								}
								// In FILE mode the body is read but not attached to the response.
								if (mOutputMode == MyHttpRequestOutputMode.RESPONSE_DATA
										|| mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA) {
									XRLog.d("set response body");
									myResponse.setResponseBody(buffer.toByteArray());
								}
							} finally {
								// Runs on success and on failure: it releases the entity, then
								// flushes and closes the file before closing the input stream.
								entity.consumeContent();
								if (fos != null) {
									fos.flush();
									fos.close();
								}
								bis.close();
							}
						} catch (final OutOfMemoryError e) {
							// OutOfMemoryError becomes an IOException, which the catch below logs.
							// The caller then gets a null response.
							System.gc();
							throw new IOException("File too large to fit into available memory");
						}
					}
				} catch (final ParseException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
					myResponse = null;
					if (fos != null) {
						mFileOut.delete();
					}
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		return myResponse;
	}

	private String buildRequestId(final String requestStringToHash) {
		return VPUtilities.md5(requestStringToHash);
	}

	/**
	 * Creates the HttpRequestBase representing this request
	 * 
	 * @param url
	 *            is the url of this HTTP request
	 * @return HttpRequestBase object
	 */
	private HttpRequestBase createRequest(final String url) {
		HttpRequestBase httpRequest = null;
		try {
			switch (mRequestType) {
				case GET:
					httpRequest = new HttpGet(url);
					break;
				case PUT:
					httpRequest = new HttpPut(url);
					if (mHttpEntity != null) {
						final HttpPut httpPut = (HttpPut) httpRequest;
						httpPut.setEntity(mHttpEntity);
					}
					final HttpEntity httpPutEntity = ((HttpPut) httpRequest).getEntity();
					if (httpPutEntity != null && httpPutEntity.isRepeatable()) {
						XRLog.d(this.log("Request BODY: "
								+ VPUtilities.inputStreamToString(httpPutEntity.getContent())));
					} else {
						XRLog.d(this.log("No Request BODY"));
					}
					break;
				case POST:
					httpRequest = new HttpPost(url);
					// The form Content-Type is set only when POST params are sent, not when an
					// entity is supplied through setEntity.
					// An entity from setEntity takes precedence over POST params. Params are
					// encoded as UTF-8 form data, and an empty list gives an empty body.
					if (mHttpEntity != null) {
						((HttpPost) httpRequest).setEntity(mHttpEntity);
					} else if (mPostParamsToAppendList != null) {
						httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
						XRLog.d(this.log("Request POST params: " + mPostParamsToAppendList.toString()));
						((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(mPostParamsToAppendList, "UTF-8"));
					}
					final HttpEntity entity = ((HttpPost) httpRequest).getEntity();
					if (entity != null && entity.isRepeatable()) {
						XRLog.d(this.log("Request BODY: " + VPUtilities.inputStreamToString(entity.getContent())));
					} else {
						XRLog.d(this.log("No Request BODY"));
					}
					break;
				case HEAD:
					httpRequest = new HttpHead(url);
					break;
				case DELETE:
					httpRequest = new HttpDelete(url);
					break;
				// Every enum value is handled above. A null mRequestType makes the switch throw
				// NullPointerException, which the last catch logs, and null is returned.
				default:
					throw new Exception("Unsupported request type: " + mRequestType);
			}
		} catch (final UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return httpRequest;
	}

	/**
	 * Appends the query string parameter to the base URL
	 * 
	 * @param baseUrl
	 *            is baseUrl of this HTTP request
	 * @param paramsList
	 *            is the list of query string parameter to append
	 * @return the base URL with query string parameter appended
	 */
	private String appendQueryStringParamsToUrl(String baseUrl, final List<NameValuePair> paramsList) {
		// With a null or empty list the base URL is returned unchanged.
		if (paramsList != null && paramsList.size() != 0) {
			if (!baseUrl.endsWith("?")) {
				baseUrl += "?";
			}
			final String paramString = URLEncodedUtils.format(paramsList, "UTF-8");
			baseUrl += paramString;
		}
		return baseUrl;
	}

	/**
	 * Sets the MyHttpRequestCallback object specified as parameter
	 * 
	 * @param myHttpRequestCallback
	 *            represents the callback of this HTTP request
	 * @param withWeakRef
	 *            is used to specify the type of callback reference (strong or
	 *            weak)
	 */
	public void setRequestCallback(final MyHttpRequestCallback myHttpRequestCallback, final boolean withWeakRef) {
		// Only one reference is kept at a time, so registering one kind clears the other.
		mWeakMyHttpRequestCallback = null;
		mMyHttpRequestCallback = null;
		if (withWeakRef) {
			mWeakMyHttpRequestCallback = new WeakReference<MyHttpRequestCallback>(myHttpRequestCallback);
		} else {
			mMyHttpRequestCallback = myHttpRequestCallback;
		}
	}

	/**
	 * Removes the MyHttpRequestCallback object from this MyHttpRequest
	 */
	public void removeRequestCallback() {
		mMyHttpRequestCallback = null;
		mWeakMyHttpRequestCallback = null;
	}

	/**
	 * Notifies callback with the request result
	 * 
	 * @param myHttpResponse
	 *            represents the response result that will be returned from
	 *            callback
	 */
	private void notifyRequestResult(final MyHttpResponse myHttpResponse) {
		MyHttpRequestCallback myHttpRequestCallback = null;
		// A strong callback takes precedence. A weak one whose referent was collected yields null,
		// and only a warning is logged.
		if (mMyHttpRequestCallback != null) {
			// Referencing to strong reference to MyHttpRequestCallback object
			myHttpRequestCallback = mMyHttpRequestCallback;
		} else if (mWeakMyHttpRequestCallback != null) {
			// Referencing to weak reference to MyHttpRequestCallback object
			myHttpRequestCallback = mWeakMyHttpRequestCallback.get();
		}
		// Call result methods on MyHttpRequestCallback object
		if (myHttpRequestCallback != null) {
			// Success is decided only by a non-null response. Any HTTP status, including 4xx and
			// 5xx, goes to onRequestSuccess.
			if (myHttpResponse != null) {
				myHttpRequestCallback.onRequestSuccess(myHttpResponse);
			} else {
				myHttpRequestCallback.onRequestError(myHttpResponse);
			}
			// Call onRequestFinish callback method
			myHttpRequestCallback.onRequestFinish(myHttpResponse);
		} else {
			XRLog.w("MyHttpRequestCallback is null!");
		}
	}

	/**
	 * Notifies callback before the request result is delivered
	 * 
	 * @param myHttpResponse
	 *            represents the response result that will be returned from
	 *            callback
	 */
	private void notifyBeforeRequestResult(final MyHttpResponse myHttpResponse) {
		MyHttpRequestCallback myHttpRequestCallback = null;
		if (mMyHttpRequestCallback != null) {
			// Referencing to strong reference to MyHttpRequestCallback object
			myHttpRequestCallback = mMyHttpRequestCallback;
		} else if (mWeakMyHttpRequestCallback != null) {
			// Referencing to weak reference to MyHttpRequestCallback object
			myHttpRequestCallback = mWeakMyHttpRequestCallback.get();
		}
		if (myHttpRequestCallback != null) {
			// Call onBeforeFinish callback method
			myHttpRequestCallback.onBeforeFinish(myHttpResponse);
		} else {
			XRLog.w("MyHttpRequestCallback is null!");
		}
	}

	public File getFileOut() {
		return mFileOut;
	}

	/**
	 * Returns a String representing the unique id of this HTTP request (hash
	 * of url, type, headers and POST params)
	 * 
	 * @return the String id
	 */
	public String getRequestId() {
		return mRequestId;
	}

	/**
	 * Sets the output mode of this HTTP request
	 * 
	 * @param outputMode
	 *            specifies the output mode
	 * @param fileOut
	 *            represents the file where the response result will be saved
	 *            (it's required only if outputMode = FILE or
	 *            FILE_AND_RESPONSE_DATA)
	 */
	public void setOutputMode(final MyHttpRequestOutputMode outputMode, final File fileOut) {
		mOutputMode = outputMode;
		// The file modes require a file; RESPONSE_DATA accepts null.
		if ((mOutputMode == MyHttpRequestOutputMode.FILE)
				|| (mOutputMode == MyHttpRequestOutputMode.FILE_AND_RESPONSE_DATA)) {
			if (fileOut == null) {
				throw new IllegalArgumentException("fileOut cannot be null");
			}
		}
		// The file is written only when a file is given and the mode is FILE or
		// FILE_AND_RESPONSE_DATA. With RESPONSE_DATA, a given file is stored but never written.
		mEnableOutFile = (fileOut != null && mOutputMode != MyHttpRequestOutputMode.RESPONSE_DATA);
		mFileOut = fileOut;
	}

	/**
	 * Returns the output mode of this HTTP request
	 * 
	 * @return the output mode of this HTTP request
	 */
	public MyHttpRequestOutputMode getOutputMode() {
		return mOutputMode;
	}

	/**
	 * Forwards the text to the listener and returns it unchanged, so it can be passed straight to
	 * XRLog.
	 */
	private String log(final String log) {
		if (mLoggerListener != null) {
			mLoggerListener.onLog(log);
		}
		return log;
	}

	@Override
	public String toString() {
		// Headers from setHeaderParam and the entity from setEntity are not included.
		return "REQUEST:\nTYPE: " + mRequestType + "\nURL: " + mBaseURL + "\nQUERY STRING: " + mQueryStringParamsList
				+ "\nPOST PARAMS: " + mPostParamsToAppendList + "\nHEADER: " + mHeadersToAppendList;
	}

	/**
	 * Runs makeRequest on the executor's thread. onPostExecute then hands the result to the
	 * callback on the main thread.
	 */
	private class HttpRequestAsyncTask extends AsyncTask<String, Integer, MyHttpResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected MyHttpResponse doInBackground(final String... params) {
			// Each run builds a fresh client carrying this request's connection and socket
			// timeouts.
			final DefaultHttpClient httpClient = MyHttpRequest.this.createDefaultHttpClient();
			try {
				return MyHttpRequest.this.makeRequest(httpClient);
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(final MyHttpResponse httpResponse) {
			super.onPostExecute(httpResponse);
			MyHttpRequest.this.notifyRequestResult(httpResponse);
		}
	}
}
