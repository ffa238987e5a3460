/*
 * Sends JSON and multipart HTTP requests through one lazily built static client whose pooled
 * connections are shared by every caller. Each request method first calls initHttpClient, which
 * builds the pool and then the client once. The JSON helpers then execute with
 * BasicResponseHandler and turn the body into a JSONObject through processResponse, so network
 * errors and non-2xx statuses come back as null rather than as exceptions. getRaw, getString and
 * downloadImage instead return the raw response or string. The user agent string is built once and
 * cached in a static field.
 */
package com.lanvadex.v2.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import ch.boye.httpclientandroidlib.ConnectionReuseStrategy;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.HttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.client.ResponseHandler;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpEntityEnclosingRequestBase;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.client.params.HttpClientParams;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.conn.ConnectionKeepAliveStrategy;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.BasicResponseHandler;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.CoreConnectionPNames;
import ch.boye.httpclientandroidlib.params.CoreProtocolPNames;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.protocol.HTTP;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import com.crashlytics.android.Crashlytics;
import com.lanvadex.v2.Event;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

@Deprecated
public class MGHttpClient {
	/**
	 * Only the active network counts. A null NetworkInfo (no default network) gives false, and so
	 * does a network that exists but is not yet connected. Each call logs the network's type and
	 * state first.
	 */
	public static boolean deviceConnected() {
		Crashlytics.log(Log.INFO, TAG, "Checking internet connectivity");
		Context context = MGLanvadex.getContext();
		final ConnectivityManager ci = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = ci.getActiveNetworkInfo();
		if (netInfo != null) {
			Crashlytics.log(Log.INFO, TAG, "Network info: Type: " + netInfo.getTypeName() + ", Subtype: " + netInfo.getSubtypeName() + ", Extra Info: " + netInfo.getExtraInfo() + "\n, Detailed State: " + netInfo.getDetailedState().name());
		} else {
			Crashlytics.log(Log.INFO, TAG, "Network info: null");
		}
		return netInfo != null && netInfo.isConnected();
	}

	@Deprecated
	protected static String getRestHost() {
		return "https://api.app-backend.example";
	}


	/**
	 * Shared by every client built here. createNewConnectionManager sets it and createHttpClient
	 * reads it, so it must be assigned before a client is created.
	 */
	private static PoolingClientConnectionManager connectionManager;

	/**
	 * The total and per-route limits are equal, so requests to a single host can take all ten
	 * pooled connections.
	 */
	private static final int MAX_CONNECTIONS = 10;
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
	/**
	 * Both values are in milliseconds: 10 s to connect and 10 s of socket inactivity while
	 * reading.
	 */
	private static final int TIMEOUT_CONNECTION_MS = 10000;
	private static final int TIMEOUT_SOCKET_MS = 10000;

	/**
	 * Registers http and https on the ports from MGUrl, builds a pool with the limits above,
	 * stores it in the static field and returns that same instance. Calling it again replaces the
	 * field, but a client built earlier keeps the old pool.
	 */
	public static PoolingClientConnectionManager createNewConnectionManager() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", MGUrl.HTTP_PORT, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", MGUrl.HTTPS_PORT, SSLSocketFactory.getSocketFactory()));

		connectionManager = new PoolingClientConnectionManager(schemeRegistry);

		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
		return connectionManager;
	}

	@NotNull
	private static HttpClient createHttpClient(HttpParams httpParams) {
		DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, httpParams);
		httpClient.getParams().setParameter("http.useragent", getAgent());

		try {
			httpClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
				@Override
				public long getKeepAliveDuration(HttpResponse response, HttpContext httpContext) {
					// Idle pooled connections are kept for 40000 ms (40 s), whatever Keep-Alive
					// header the server sends.
					return 40000L;
				}
			});
		} catch (Exception e) {
			printStackTrace(e);
		}

		try {
			httpClient.setReuseStrategy(new ConnectionReuseStrategy() {
				@Override
				public boolean keepAlive(@NotNull HttpResponse response, HttpContext context) {
					Header hdr = response.getLastHeader(HTTP.CONN_DIRECTIVE);
					// A connection is reused unless the last Connection header says close,
					// compared case-insensitively. For example, "Connection: Close" drops it,
					// while a missing header keeps it.
					return hdr == null || !HTTP.CONN_CLOSE.equalsIgnoreCase(hdr.getValue());
				}
			});
		} catch (Exception e) {
			printStackTrace(e);
		}

		try {
			// Requests are never retried
			httpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
				@Override
				public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
					// With the count ignored, a dropped connection reaches the caller's catch
					// block on the first attempt, which the JSON helpers turn into a null result.
					return false;
				}
			});
		} catch (Exception e) {
			printStackTrace(e);
		}

		return httpClient;
	}

	@NotNull
	private static HttpClient acceptSelfSignedCertClient(@NotNull HttpClient base) {
		try {
			SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
			ClientConnectionManager ccm = base.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", ssf, MGUrl.HTTPS_PORT));
			return new DefaultHttpClient(ccm, base.getParams());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	private static HttpClient httpClient;
	private static final String TAG = "MGHttpClient";
	private static String agent;

	/**
	 * Synchronized so that concurrent first callers build only one pool and one client. The pool
	 * is created first because createHttpClient reads the static field. Once set, neither is
	 * rebuilt here.
	 */
	private static synchronized void initHttpClient() {
		if (connectionManager == null) {
			connectionManager = createNewConnectionManager();
		}
		if (httpClient == null) {
			httpClient = createHttpClient(createHttpParams());
		}
	}

	@NotNull
	private static HttpParams createHttpParams() {
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION_MS);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET_MS);
		// setRedirecting writes ClientPNames.HANDLE_REDIRECTS, and the same key is set to true
		// further down, so the value the client reads is true.
		HttpClientParams.setRedirecting(httpParams, false);
		// With stale checking off, no check runs before a pooled connection is reused. A
		// connection the server has closed then shows up as an IOException on the request, and the
		// retry handler does not retry it.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		httpParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
		httpParams.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
		httpParams.setBooleanParameter(CoreConnectionPNames.SO_REUSEADDR, true);
		httpParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
		return httpParams;
	}

	@Nullable
	public static JSONObject delete(String url) throws Exception {
		Crashlytics.log(Log.INFO, TAG, "Delete request");
		return makeRequest(url, null, RequestType.DELETE);
	}

	/**
	 * Nothing is caught here: network errors propagate, and any status is returned as it is. The
	 * caller must consume the entity so the pooled connection is released. A null headerKey skips
	 * the extra header.
	 */
	public static HttpResponse getRaw(String url, @Nullable String headerKey, String headerValue) throws Exception {
		Crashlytics.log(Log.INFO, TAG, "GET request");
		initHttpClient();
		HttpUriRequest request = new HttpGet(url);
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		if (headerKey != null) {
			request.setHeader(headerKey, headerValue);
		}

		return httpClient.execute(request);
	}

	/**
	 * BasicResponseHandler returns the body for statuses below 300 and throws for the rest, and
	 * this method lets that exception reach the caller.
	 */
	public static String getString(String url) throws Exception {
		Crashlytics.log(Log.INFO, TAG, "GET request");
		initHttpClient();
		HttpUriRequest request = new HttpGet(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		return httpClient.execute(request, responseHandler);
	}

	@Nullable
	public static JSONObject get(String url) throws Exception {
		Crashlytics.log(Log.INFO, TAG, "GET request");
		return makeRequest(url, null, RequestType.GET);
	}

	@Nullable
	public static JSONObject get(String url, @NotNull Map<String, String> headers) {
		Crashlytics.log(Log.INFO, TAG, "GET request");
		return makeRequest(url, null, RequestType.GET, headers);
	}

	@Nullable
	public static JSONObject put(String url, @NotNull Map<String, Object> params) throws Exception {
		Crashlytics.log(Log.INFO, TAG, "PUT request");
		return makeRequest(url, params, RequestType.PUT);
	}

	@NotNull
	private static JSONObject getJsonObjectFromMap(@NotNull Map<String, Object> params) throws JSONException {
		Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
		JSONObject holder = new JSONObject();
		while (iter.hasNext()) {
			Map.Entry<String, Object> pairs = iter.next();
			holder.put(pairs.getKey(), pairs.getValue());
		}
		return holder;
	}

	@Deprecated
	@Nullable
	public static JSONObject postDeprecated(String url, @NotNull Map<String, Object> params) {
		initHttpClient();
		Crashlytics.log(Log.INFO, TAG, "POST request");
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		for (String key : params.keySet()) {
			if (key.equalsIgnoreCase("image")) {
				ByteArrayBody byteArrayBody = new ByteArrayBody((byte[]) params.get(key), "image/jpeg", Long.toString(System.currentTimeMillis()));
				entity.addPart("file", byteArrayBody);
			} else if (key.length() > 0) {
				try {
					entity.addPart(key, new StringBody((String) params.get(key)));
				} catch (UnsupportedEncodingException e) {
					printStackTrace(e);
				}
			} else {
				Crashlytics.log(Log.INFO, TAG, "Found empty key. Ignored");
			}
		}

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response = null;
		try {
			response = httpClient.execute(httpPost, responseHandler);
		} catch (Exception e) {
			printStackTrace(e);
		}
		Crashlytics.log(Log.INFO, TAG, "Server response received");

		JSONObject object = null;
		// response stays null whenever execute threw, including for statuses of 300 and above, and
		// in that case null is returned.
		if (response != null) {
			object = (JSONObject) JSONValue.parse(response);
			notifyIfExpired(url, object);
		}
		return object;
	}

	@Nullable
	public static JSONObject uploadProfilePicture(String url, String fileName) {
		initHttpClient();
		String response = null;
		HttpPost httpPost = new HttpPost(url);
		byte[] img = null;

		try {
			img = MGDataManager.getByteArrayFromDisk(fileName);
		} catch (IOException e) {
			printStackTrace(e);
		}

		if (img != null && img.length != 0) {
			// Integer division rounds down: 1500 bytes logs "1 KB", and anything under 1024 bytes
			// logs "0 KB".
			Crashlytics.log(Log.INFO, TAG, "Uploading image with size: " + img.length / 1024 + " KB");
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("file", new ByteArrayBody(img, "image/jpeg"));

			httpPost.setEntity(entity);
			BasicResponseHandler handler = new BasicResponseHandler();
			try {
				response = httpClient.execute(httpPost, handler);
			} catch (IOException e) {
				printStackTrace(e);
			}
			return processResponse(response);
		}
		return null;
	}

	@Nullable
	public static JSONObject uploadImage(String url, @NotNull byte[] img, String channel, String fileName) throws ClientProtocolException, UnsupportedEncodingException {
		initHttpClient();
		String response = null;
		HttpPost httpPost = new HttpPost(url);
		Crashlytics.log(Log.INFO, TAG, "Uploading image with size: " + img.length / 1024 + " KB");
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("file", new ByteArrayBody(img, "image/jpeg"));
		entity.addPart("cid", new StringBody(fileName));
		entity.addPart("channel", new StringBody(channel));

		httpPost.setEntity(entity);
		BasicResponseHandler handler = new BasicResponseHandler();
		try {
			response = httpClient.execute(httpPost, handler);
		} catch (IOException e) {
			printStackTrace(e);
		}
		return processResponse(response);
	}

	/**
	 * Reads "error" from the reply. A missing key yields null and no event, and a non-string value
	 * fails the cast and returns early. Only "token_expired" posts TokenExpired, carrying the
	 * stored profile's token and the request URL.
	 */
	private static void notifyIfExpired(String url, @NotNull JSONObject response) {
		String error;
		try {
			Crashlytics.log(Log.INFO, TAG, "Checking if token expired");
			error = (String) response.get("error");
		} catch (Exception e) {
			Crashlytics.log(Log.INFO, TAG, "Failed to check if token expired");
			return;
		}
		if ("token_expired".equals(error)) {
			String token = MGDataManager.getProfile().get().getTokenSafe().get();
			Event.bus().post(new Event.TokenExpired(token, url));
		}

	}

	@Nullable
	public static HttpResponse downloadImage(String url) {
		initHttpClient();
		HttpUriRequest getRequest = new HttpGet(url);
		HttpResponse response = null;
		try {
			response = httpClient.execute(getRequest);
		} catch (Exception e) {
			printStackTrace(e);
		}
		return response;
	}

	@Nullable
	private static JSONObject makeRequest(String url, @NotNull Map<String, Object> params, @NotNull RequestType requestType) {
		// An empty header map is passed so that the four-argument version needs no null check.
		return makeRequest(url, params, requestType, new HashMap<String, String>());
	}

	@Nullable
	private static JSONObject makeRequest(String url, @NotNull Map<String, Object> params, @NotNull RequestType requestType, @NotNull Map<String, String> headers) {
		initHttpClient();
		HttpUriRequest getOrDeleteRequest = null;
		headers = new HashMap<String, String>(headers);
		headers.put("Accept", "application/json");
		headers.put("Content-type", "application/json");

		if (requestType == RequestType.GET) {
			getOrDeleteRequest = new HttpGet(url);
		}
		else if (requestType == RequestType.DELETE) {
			getOrDeleteRequest = new HttpDelete(url);
		}

		// Only GET and DELETE set this variable, so POST and PUT fall through to the body-building
		// steps below.
		if (getOrDeleteRequest != null) {
			for (String key : headers.keySet()) {
				getOrDeleteRequest.addHeader(key, headers.get(key));
			}
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = null;
			try {
				response = httpClient.execute(getOrDeleteRequest, responseHandler);
			} catch (Exception e) {
				Crashlytics.log(Log.INFO, TAG, "Request failed");
				printStackTrace(e);
			}
			return processResponse(response);
		}

		JSONObject holder = null;
		try {
			holder = getJsonObjectFromMap(params);

		} catch (JSONException e) {
			printStackTrace(e);
		}

		// holder is null only when the map conversion threw.
		if (holder == null) {
			return null;
		}

		StringEntity se = null;
		try {
			// If the runtime rejects the "UTF8" charset name, se stays null and the method returns
			// null just below.
			se = new StringEntity(holder.toString(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			printStackTrace(e);
		}

		if (se == null) {
			return null;
		}

		HttpEntityEnclosingRequestBase request;

		if (requestType == RequestType.POST)
			request = new HttpPost(url);
		else if (requestType == RequestType.PUT)
			request = new HttpPut(url);
		else {
			throw new RuntimeException("Received request type: " + requestType.toString() + ". Not allowed");
		}

		request.setEntity(se);

		for (String key : headers.keySet()) {
			request.addHeader(key, headers.get(key));
		}

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response = null;
		try {
			response = httpClient.execute(request, responseHandler);
		} catch (Exception e) {
			printStackTrace(e);
		}

		return processResponse(response);
	}

	@Nullable
	private static JSONObject processResponse(@Nullable String response) {
		if (response == null) {
			return null;
		}

		Crashlytics.log(Log.INFO, TAG, "Processing server response");
		JSONObject object = null;
		try {
			object = (JSONObject) JSONValue.parse(response);
		} catch (Exception e) {
			printStackTrace(e);
		}

		return object;
	}

	/**
	 * Built once and cached, e.g. "Lanvadex/2.3 (Android)". If the package lookup fails,
	 * "Lanvadex/ (Android)" is cached, since it is non-empty.
	 */
	public static String getAgent() {
		if (agent == null || agent.length() == 0) {
			Context context = MGLanvadex.getContext();
			agent = "Lanvadex/";
			try {
				agent += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				printStackTrace(e);
			}

			agent += " (Android)";
		}

		return agent;
	}

	/**
	 * Every exception this class catches is passed to MGLanvadex with this class's tag.
	 */
	private static void printStackTrace(Exception e) {
		MGLanvadex.printStackTrace(e, TAG);
	}

	/**
	 * makeRequest splits these into bodyless requests (GET, DELETE) and requests with a JSON body
	 * (POST, PUT).
	 */
	private enum RequestType { POST, PUT, GET, DELETE }
}
