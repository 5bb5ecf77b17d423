/*
 * Runs blocking HTTP GET, POST and DELETE requests against a base URL and wraps the status,
 * content type and body in a Response. Public fields configure each request: timeouts, redirect
 * limit, retry count, extra headers, and the Authorization, Referer and User-Agent values, with
 * the User-Agent built once in the constructor from package version data. The WithRetries methods
 * build the URL with buildUrl, then call doGet or doRequest up to retryCount+1 times. getAsync and
 * postAsync run those on a fresh thread and post the Response back through a Handler.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class WebserviceClient {
	private static final String TAG = "WebserviceHelper";

	/**
	 * Timeouts are in seconds and multiplied by 1000 for HttpURLConnection, so the default 30
	 * becomes 30000 ms.
	 */
	public int connectTimeoutSeconds = 30;
	public int readTimeoutSeconds = 30;
	/**
	 * Redirect hops doGet may follow; 0 turns following off and returns the 3xx with redirectUrl
	 * set.
	 */
	public int maxRedirects = 1;
	/**
	 * Extra attempts after the first: 0 means one request, and 2 means up to three.
	 */
	public int retryCount = 0;

	public String authorization = null;
	public String userAgent = null;
	public String referer = null;

	public Context appContext = null;
	public String baseUrl = null;

	/**
	 * Raw map of extra header names to String values, created lazily by setHeader and added to
	 * every request before the fixed headers.
	 */
	public HashMap headers = null;

	public static interface Callback {
		public void onResponse(Response response);
	}

	/**
	 * Holds one HTTP result; body stays null when the server sent no bytes, and redirectUrl is set
	 * only for a GET redirect that was not followed.
	 */
	public static class Response {
		public int statusCode;
		public String contentType;
		public byte[] body;
		public String redirectUrl;

		public String text;

		/**
		 * Integer division groups codes by class, so 302/100 is 3.
		 */
		public boolean isRedirect() {
			return statusCode / 100 == 3;
		}

		public boolean isSuccess() {
			return statusCode / 100 == 2;
		}

		/**
		 * Decodes body once and caches it in text; if body is null, the NullPointerException is
		 * caught and logged and null is returned.
		 */
		public String getText() {
			if (text == null) {
				try {
					String encoding = "UTF-8";
					// The bytes -1 and -2 are 0xFF and 0xFE, so a byte-order mark in either order
					// selects UTF-16; bodies of two bytes or fewer are always read as UTF-8.
					if (body.length > 2 && ((body[0] == -1 && body[1] == -2) || (body[1] == -1 && body[0] == -2))) {
						encoding = "UTF-16";
					}
					text = new String(body, encoding);
				} catch (Exception e) {
					Log.e(TAG, "encoding error", e);
				}
			}
			return text;
		}
	}

	public WebserviceClient(Context context, String baseUrl) {
		this(context, baseUrl, 0);
	}

	/**
	 * Keeps the application context rather than the given one and builds userAgent from the
	 * package's versionName and versionCode, the OS release and the default locale; if the package
	 * lookup fails, userAgent stays null and no User-Agent header is sent.
	 */
	public WebserviceClient(Context context, String baseUrl, int retryCount) {
		appContext = context.getApplicationContext();
		this.retryCount = retryCount;
		this.baseUrl = baseUrl;

		String pkg = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			String appVer = pi.versionName;
			String appCode = null;
			if (TextUtils.isEmpty(appCode)) {
				appCode = String.valueOf(pi.versionCode);
			}
			// The second placeholder adds an extra product token only for one specific package
			// name and is empty otherwise.
			userAgent = String.format(
					"tunebox/%s (%sBuild %s; Android %s; %s; gzip)",
					appVer,
					"com.valreVel.cloudPlayer".equals(pkg) ? "CloudPlayer; " : "",
					appCode,
					android.os.Build.VERSION.RELEASE,
					Locale.getDefault().toString());
		} catch (Exception e) {
			Log.e(TAG, "user-agent error", e);
		}
	}

	/**
	 * Joins entries as key=value pairs separated by &, percent-encoding only the values with
	 * Uri.encode, so q = "a b" gives q=a%20b; null or empty params give an empty string, and
	 * values must be Strings for the cast to succeed.
	 */
	public static String toQueryString(JsonParams params) {
		StringBuilder query = new StringBuilder();
		if (params != null && params.size() > 0) {
			Map.Entry[] entries = (Map.Entry[]) params.getEntries().toArray(new Map.Entry[0]);
			for (int i=0; i<entries.length; i++) {
				if (i>0) {
					query.append("&");
				}
				Map.Entry entry = entries[i];
				try {
					String encoded = Uri.encode((String) entry.getValue());
					query.append(entry.getKey()).append("=").append(encoded);
				} catch (Exception e) {
					Log.e(TAG, "encoding error", e);
				}
			}
		}
		return query.toString();
	}

	/**
	 * Concatenates baseUrl, path and query without adding slashes, so baseUrl B, path /x and q =
	 * "a b" give B/x?q=a%20b; baseUrl must be non-null or the StringBuilder constructor throws.
	 */
	public final String buildUrl(String path, JsonParams params) {
		StringBuilder url = new StringBuilder(baseUrl);
		if (!TextUtils.isEmpty(path)) {
			url.append(path);
		}
		String query = toQueryString(params);
		if (query.length() > 0) {
			url.append("?").append(query);
		}
		return url.toString();
	}

	public Response get() {
		return getWithRetries(null, null);
	}

	public Response get(String path) {
		return getWithRetries(path, null);
	}

	/**
	 * Stops at the first 2xx or 3xx response; otherwise the last attempt's Response, possibly
	 * null, is returned, with no delay between attempts.
	 */
	public Response getWithRetries(String path, JsonParams params) {
		Response response = null;
		String url = buildUrl(path, params);
		for (int i=0; i<retryCount+1; i++) {
			response = doGet(url, maxRedirects);
			if (response != null && (response.isSuccess() || response.isRedirect())) {
				break;
			}
		}
		return response;
	}

	/**
	 * Recursion handles redirects: each followed Location calls doGet again with one fewer hop,
	 * and this call's finally block then closes its own connection.
	 */
	public final Response doGet(String newUrl, int maxRedirects) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			URL urlObject = new URL(newUrl);
			connection = (HttpURLConnection) urlObject.openConnection();
			// When hops remain, HttpURLConnection follows same-protocol redirects itself; a
			// redirect that still surfaces, such as http to https, is followed by the code below.
			connection.setInstanceFollowRedirects(maxRedirects > 0);

			connection.setConnectTimeout(connectTimeoutSeconds*1000);
			connection.setReadTimeout(readTimeoutSeconds*1000);

			// Only URLs under this one API prefix get the custom hostnameVerifier; the prefix is
			// https, so the cast to HttpsURLConnection holds.
			if (newUrl.startsWith("https://cf.tunebox.example/api/v1/")) {
				((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
			}

			// Caller headers go first, and addRequestProperty appends rather than replaces, so a
			// name that is also set below ends up with two values.
			if (headers != null) {
				for (String key : (Set<String>)headers.keySet()) {
					connection.addRequestProperty(key, (String) headers.get(key));
				}
			}
			// gzip is requested unless the caller supplied its own Accept-Encoding, and the
			// Content-Encoding check below unwraps a gzip body.
			if (headers == null || headers.get("Accept-Encoding") == null) {
				connection.addRequestProperty("Accept-Encoding", "gzip");
			}
			if (referer != null) {
				connection.addRequestProperty("Referer", referer);
			}
			if (authorization != null) {
				connection.addRequestProperty("Authorization", authorization);
			}
			if (userAgent != null) {
				connection.addRequestProperty("User-Agent", userAgent);
			}

			in = new BufferedInputStream(connection.getInputStream());
		} catch (IOException e) {
			// A null connection means the URL was malformed or could not be opened, so there is no
			// status to report.
			if (connection == null) {
				Log.e(TAG, "get error", e);
				return null;
			}
			// non-success status code causes exception; try errorStream instead
			InputStream eis = connection.getErrorStream();
			// Without an error stream, the Response still carries the status code but no body.
			if (eis != null) {
				in = new BufferedInputStream(eis);
			}
		} catch (Exception e) {
			// Any failure that is not an IOException, such as a cast error, gives up with null
			// rather than a partial Response.
			Log.e(TAG, "get error", e);
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			return null;
		}
		try {
			Response response = new Response();
			response.contentType = connection.getContentType();
			response.statusCode = connection.getResponseCode();

			// Only 301, 302 and 303 are handled here; a 307 or 308 that reaches this point is not
			// followed, and its body is read as usual.
			if (response.statusCode != 200 && 
				(response.statusCode == 302 || response.statusCode == 301 || response.statusCode == 303)) {
				String newLocationUrl = connection.getHeaderField("Location");
				if (!TextUtils.isEmpty(newLocationUrl)) {
					// With maxRedirects 1, one hop is followed and the next call gets 0, so a
					// second redirect is returned with redirectUrl set instead.
					if (maxRedirects > 0) {
						return doGet(newLocationUrl, maxRedirects-1);
					} else {
						response.redirectUrl = newLocationUrl;
					}
				} else {
					Log.e(TAG, "Redirect but missing newUrl");
				}
			}

			// The body is skipped once redirectUrl is set, so an unfollowed redirect returns only
			// its status and location.
			if (in != null && response.redirectUrl == null) {
				String contentEncoding = connection.getHeaderField("Content-Encoding");
				if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
					in = new GZIPInputStream(in);
				}

				byte[] bytes = StreamUtils.toByteArray(in);
				// An empty stream leaves body null, which callers and getText must allow for.
				if (bytes.length > 0) {
					response.body = bytes;
				}
			}

			return response;
		} catch (Exception e) {
			Log.e(TAG, "get error", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(TAG, "stream close error", e);
				}
			}
			// connection is non-null here because every path that leaves it null has already
			// returned.
			connection.disconnect();
		}
		return null;
	}

	public void getAsync(final String path, final Callback callback) {
		getAsync(path, null, callback);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so using a callback needs a Looper
	 * thread, and onResponse then runs there; each call starts a new thread, and if the request
	 * throws, the callback is never called.
	 */
	public void getAsync(final String path, final JsonParams params, final Callback callback) {
		final Handler callbackHandler = (callback != null) ? new Handler() : null;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Response response = getWithRetries(path, params);
					if (callbackHandler != null && callback != null) {
						callbackHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onResponse(response);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "performPostAsync error", e);
				}
			}
		});
		thread.start();
	}

	public Response post(String path) {
		return postWithRetries(path, null, null, null);
	}

	/**
	 * Unlike GET, only a 2xx ends the loop, so a 3xx is retried like an error.
	 */
	public Response postWithRetries(String path, JsonParams params, String contentType, String content) {
		Response response = null;
		String url = buildUrl(path, params);
		for (int i=0; i<retryCount+1; i++) {
			response = doRequest(url, contentType, content, false);
			if (response != null && response.isSuccess()) {
				break;
			}
		}
		return response;
	}

	public Response deleteWithRetries(String path, JsonParams params) {
		Response response = null;
		String url = buildUrl(path, params);
		for (int i=0; i<retryCount+1; i++) {
			response = doRequest(url, null, null, true);
			if (response != null && response.isSuccess()) {
				break;
			}
		}
		return response;
	}

	public Response delete(String path) {
		return deleteWithRetries(path, null);
	}

	/**
	 * Sends a POST, or a DELETE when isDelete is set; there is no redirect following and no gzip
	 * handling, so the body is returned as received.
	 */
	public final Response doRequest(String newUrl, String contentType, String content, boolean isDelete) {
		byte[] contentBytes = null;
		// Encoding happens before any connection opens, so a failure returns null without network
		// traffic.
		if (content != null) {
			try {
				contentBytes = content.getBytes("UTF-8");
			} catch (Exception e) {
				Log.e(TAG, "encoding error", e);
				return null;
			}
		}

		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			URL urlObject = new URL(newUrl);
			connection = (HttpURLConnection) urlObject.openConnection();

			// Enabling output makes HttpURLConnection send POST instead of its default GET, so a
			// POST needs no explicit method.
			connection.setDoOutput(!isDelete);
			if (isDelete) {
				connection.setRequestMethod("DELETE");
			}
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			// Must be set before the connection opens; with no content the length is 0.
			// A DELETE sends no body (doOutput is off), so it declares no streamed length.
			if (!isDelete) connection.setFixedLengthStreamingMode(contentBytes != null ? contentBytes.length : 0);
			connection.setConnectTimeout(connectTimeoutSeconds*1000);
			connection.setReadTimeout(readTimeoutSeconds*1000);

			if (newUrl.startsWith("https://cf.tunebox.example/api/v1/")) {
				((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
			}

			if (headers != null) {
				for (String key : (Set<String>)headers.keySet()) {
					connection.addRequestProperty(key, (String) headers.get(key));
				}
			}
			if (referer != null) {
				connection.addRequestProperty("Referer", referer);
			}
			if (authorization != null) {
				connection.addRequestProperty("Authorization", authorization);
			}
			if (userAgent != null) {
				connection.addRequestProperty("User-Agent", userAgent);
			}

			// With no content nothing is written, and the fixed length of 0 set above still sends
			// an empty POST body.
			if (contentBytes != null) {
				BufferedOutputStream out = null;
				try {
					out = new BufferedOutputStream(connection.getOutputStream());
					out.write(contentBytes);
					out.flush();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (Exception e) {
						Log.e(TAG, "stream close error", e);
					}
				}
			}

			in = new BufferedInputStream(connection.getInputStream());
		} catch (IOException e) {
			// Same recovery as doGet: an error status is read from the error stream so the
			// Response keeps its body.
			if (connection == null) {
				Log.e(TAG, (isDelete ? "delete" : "post") + " error", e);
				return null;
			}
			// non-success status code causes exception; try errorStream instead
			InputStream eis = connection.getErrorStream();
			if (eis != null) {
				in = new BufferedInputStream(eis);
			}
		} catch (Exception e) {
			Log.e(TAG, (isDelete ? "delete" : "post") + " error", e);
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			return null;
		}
		try {
			Response response = new Response();
			response.contentType = connection.getContentType();
			response.statusCode = connection.getResponseCode();

			if (in != null) {
				byte[] bytes = StreamUtils.toByteArray(in);
				if (bytes.length > 0) {
					response.body = bytes;
				}
			}

			return response;
		} catch (Exception e) {
			Log.e(TAG, (isDelete ? "delete" : "post") + " error", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.e(TAG, "stream close error", e);
				}
			}
			connection.disconnect();
		}
		return null;
	}

	/**
	 * As in getAsync, the Handler is made on the calling thread while the request runs on its own
	 * thread through postWithRetries.
	 */
	public void postAsync(final String path, final JsonParams params, final String contentType, final String content, final Callback callback) {
		final Handler callbackHandler = (callback != null) ? new Handler() : null;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Response response = postWithRetries(path, params, contentType, content);
					if (callbackHandler != null && callback != null) {
						callbackHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onResponse(response);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "performPostAsync error", e);
				}
			}
		});
		thread.start();
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	/**
	 * Stores Bearer plus the token as the Authorization value sent with every later request.
	 */
	public void setBearerToken(String token) {
		setAuthorization("Bearer " + token);
	}

	/**
	 * A repeated name replaces the earlier value in the map.
	 */
	public void setHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap();
		}
		headers.put(name, value);
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public WebserviceClient setMaxRedirects(int maxRedirects) {
		this.maxRedirects = maxRedirects;
		return this;
	}

	/**
	 * Installed only for URLs under the fixed API prefix checked in doGet and doRequest.
	 */
	public HostnameVerifier hostnameVerifier = new HostnameVerifier()	{
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// accept the session if its certificate is valid for the main site or for the requested host
			HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
			return hv.verify("www.tunebox.example", session) || hv.verify(hostname, session);
		}
	};

}
