/*
 * Sends GET, JSON POST and multipart POST requests to the server, downloads files, and keeps the
 * session alive across those calls. Every request reads the stored cookie from SessionPrefs and
 * saves any new session cookie taken from a 200 response, so calls depend on each other through
 * that cookie and through the static token, password and user fields of TeamsIDApplication. A 401
 * answer triggers a replay of the saved login followed by a retry of the same request, or, with no
 * saved password, a jump to the login screen. Logout clears the token, a stored key and the local
 * database on a background thread.
 */
package com.branovik.splashidteams4.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.screens.LoginScreenActivity;
import com.branovik.splashidteams4.screens.TeamsIDApplication;
import com.branovik.teamsid.R;

import io.intercom.android.sdk.Intercom;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Helper class to make HTTP POST/Multipart post and GET Request
 *
 */
public class HttpApiClient {
	/**
	 * Size in bytes of each chunk copied from the download stream to the file in downloadFile.
	 */
	private int bufferSize = 4096;
	//X509 certificate for HTTPS
	private X509Certificate sslCertificate = null;

	// constructor
	public HttpApiClient() {
	}

	/**
	 * This function can be called to make GET Request
	 */
	public String getRequest(String httpUrl, Context parentContext) throws RequestException, IOException {
		URL url;
		HttpURLConnection conn;
		// With no network and offline mode on, nothing is thrown and the method falls through to
		// return null, so callers must accept a null body.
		if (!AppUtils.isNetworkAvailable(parentContext)) {
			if (SessionPrefs.isOfflineMode(parentContext)) {
			} else {
				throw new RequestException(1026, parentContext.getString(R.string.no_internet_connection_error_message), "");
			}
		} else {
			try {
				url = new URL(httpUrl);
				// Both branches yield an HttpURLConnection; the cast to HttpsURLConnection only
				// applies to https URLs, whose connections are of that subtype.
				if (httpUrl.startsWith("https")) {
					conn = (HttpsURLConnection) url.openConnection();

				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				conn.setRequestMethod("GET");
				conn.setRequestProperty("platform","android" );
				if(SessionPrefs.getCookie(parentContext) != null) {
					conn.setRequestProperty("Cookie", SessionPrefs.getCookie(parentContext));
				}
				conn.setRequestProperty("Connection", "close");

				// getResponseCode sends the request and blocks until the status line arrives, so
				// all headers must be set before this point.
				final int response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					Map<String, List<String>> map = conn.getHeaderFields();
					String cookie = extractSessionCookie(map, parentContext);
					if(cookie != null) {
						SessionPrefs.saveCookie(parentContext, cookie);
					}
					String responseString = readStream(conn.getInputStream());
					return responseString;
				} else if (response == HttpURLConnection.HTTP_MOVED_TEMP) {
					// A 302 is followed by calling this method again on the Location URL, which
					// applies the same cookie, 401 and error handling to the target.
					String redirectHeader = conn.getHeaderField("Location");
					// Open the connection that we are redirected to.
					return getRequest(redirectHeader, parentContext);
				} else if(response == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// A saved password means the session can be renewed silently: fetch a new
					// session token, repeat the Google or email login with it, then retry the
					// original URL.
					if (TeamsIDApplication.password != null) {
						showLoginToast(parentContext);
						String sessionJson = getRequest(ApiConfig.sessionTokenUrl, parentContext);
						TeamsIDApplication.token = new ResponseParser().parseSessionToken(sessionJson);
						if (TeamsIDApplication.googleCode != null) {
							try {
								JSONObject loginJson = new JSONObject();
								loginJson.put("google_code", TeamsIDApplication.googleCode);
								loginJson.put("password", TeamsIDApplication.password);
								loginJson.put("is_login", true);
								// The login post stores the fresh session cookie on its 200
								// answer, so the retried GET below sends that cookie.
								postRequest(ApiConfig.googlePasswordOauthUrl, loginJson, parentContext);
								return getRequest(httpUrl, parentContext);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else {
							try {
								JSONObject loginJson = new JSONObject();
								loginJson.put("email", TeamsIDApplication.username);
								loginJson.put("password", TeamsIDApplication.password);
								new HttpApiClient().postRequest(ApiConfig.loginUrl, loginJson, parentContext);
								return getRequest(httpUrl, parentContext);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} else {
						// Without a saved password only the token and user are dropped for Google
						// sign-in before opening the login screen; other accounts go through the
						// full logout.
						if (SessionPrefs.isGoogleLogin(parentContext)) {
							TeamsIDApplication.token = null;
							TeamsIDApplication.currentUser = null;
							Intent loginIntent = new Intent();
							loginIntent.setClass(parentContext, LoginScreenActivity.class);
							loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							parentContext.startActivity(loginIntent);
						} else {
							logoutAndRedirect(parentContext);
						}
					}
				} else {
					// Any status other than 200, 302 or 401 becomes a RequestException, rethrown
					// unchanged by the catch below.
					throw new RequestException(1026, "Request could not be processed now", "");
				}
				return null;

			} catch (javax.net.ssl.SSLHandshakeException e) {
				e.printStackTrace();
				ApiConfig.offlineEnabled = false;
				throw new RequestException(1026, parentContext.getString(R.string.ssl_error), "");
			} catch (IOException e1) {
				e1.printStackTrace();
				throw e1;
			} catch (RequestException e) {
				throw e;
			}
		}
		return null;
	}

	/**
	 * This function can be called to make POST Request
	 * with json body
	 */
	String postRequest(String httpUrl, JSONObject jsonBody, Context parentContext) throws RequestException, IOException {
		URL url;
		if (!AppUtils.isNetworkAvailable(parentContext)) {
			if (SessionPrefs.isOfflineMode(parentContext)) {

			} else {
				throw new RequestException(1026,parentContext.getString(R.string.no_internet_connection_error_message),"");
			}
		} else {
			try {
				// The token header needs a session token, so one is fetched with a GET first when
				// none is held yet.
				if (TeamsIDApplication.token == null ) {
					String sessionJson = new HttpApiClient().getRequest(ApiConfig.sessionTokenUrl, parentContext);
					TeamsIDApplication.token = new ResponseParser().parseSessionToken(sessionJson);
				}
			HttpURLConnection conn;
			url = new URL(httpUrl);
			if (httpUrl.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}


				// When a self-hosted server is configured, a second connection to the same URL
				// replaces the first one before any header is set.
				try {
					if(SessionPrefs.getSelfHostedServer(parentContext) != null &&
							SessionPrefs.getSelfHostedServer(parentContext).length() > 0 ) {
						if (httpUrl.startsWith("https")) {
							conn = (HttpsURLConnection) url.openConnection();
						} else {
							conn = (HttpURLConnection) url.openConnection();
						}
					}


						conn.setRequestProperty("token", TeamsIDApplication.token);
						conn.setRequestProperty("USER_AGENT", System.getProperty("http.agent"));
						// The identifier is made by AppUtils.sha1Hex from the device info with a
						// "?" in front, so the same device sends the same value each time.
						conn.setRequestProperty("uniqueIdentifier", AppUtils.sha1Hex("?" +AppUtils.getDeviceInfo(parentContext)));
						conn.setRequestProperty("platform","android" );
						conn.setRequestProperty("Connection", "close");
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}

				if(SessionPrefs.getCookie(parentContext) != null) {
					conn.setRequestProperty("Cookie", SessionPrefs.getCookie(parentContext));
				}
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// Writing the body is what sends the request; doOutput, method and all headers
				// must already be set here.
				OutputStream os = conn.getOutputStream();
				os.write(jsonBody.toString().getBytes("UTF-8"));
				os.close();
				final int response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					Map<String, List<String>> map = conn.getHeaderFields();
					String cookie = extractSessionCookie(map, parentContext);
					if(cookie != null) {
						SessionPrefs.saveCookie(parentContext, cookie);
					}
					String responseString = readStream(conn.getInputStream());
					// A 200 answer on a login URL can still hold a JSON error status; clearing the
					// password then stops later 401 answers from replaying a login that fails, and
					// the user is logged out while null is returned.
					if ((httpUrl.equals(ApiConfig.loginUrl)
							||  httpUrl.equals(ApiConfig.googlePasswordOauthUrl)
					) && TeamsIDApplication.password != null && isErrorResponse(responseString)) {
						TeamsIDApplication.password = null;
						logoutAndRedirect(parentContext);
					} else {
						return responseString;
					}
				} else if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
					if (TeamsIDApplication.password != null) {
						showLoginToast(parentContext);
						// The rejected cookie is cleared before the new session token request so
						// the fresh login stores a new one.
						SessionPrefs.saveCookie(parentContext, null);
						String sessionJson = getRequest(ApiConfig.sessionTokenUrl, parentContext);
						TeamsIDApplication.token = new ResponseParser().parseSessionToken(sessionJson);
						if (TeamsIDApplication.googleCode != null) {
							try {
								JSONObject loginJson = new JSONObject();
								loginJson.put("google_code", TeamsIDApplication.googleCode);
								loginJson.put("password", TeamsIDApplication.password);
								loginJson.put("is_login", true);
								postRequest(ApiConfig.googlePasswordOauthUrl, loginJson, parentContext);
								// The login post on the line above stores the new cookie and the
								// token is already renewed, so the retried POST goes out with the
								// new session.
								return postRequest(httpUrl, jsonBody, parentContext);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else {
							try {
								JSONObject loginJson = new JSONObject();
								loginJson.put("email", TeamsIDApplication.username);
								loginJson.put("password", TeamsIDApplication.password);
								postRequest(ApiConfig.loginUrl, loginJson, parentContext);
								return postRequest(httpUrl, jsonBody, parentContext);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} else {
						if (SessionPrefs.isGoogleLogin(parentContext)) {
							TeamsIDApplication.token = null;
							TeamsIDApplication.currentUser = null;
							Intent loginIntent = new Intent();
							loginIntent.setClass(parentContext, LoginScreenActivity.class);
							loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							parentContext.startActivity(loginIntent);
						} else {
							logoutAndRedirect(parentContext);
						}
					}

				} else {
					// The error body is read and dropped, and the failure is reported only through
					// a generic RequestException.
					if (conn.getErrorStream() != null) {
						readStream(conn.getErrorStream());
					}
					throw new RequestException(1026, "Request could not be processed now", "");
				}
				return null;
			} catch (javax.net.ssl.SSLHandshakeException e) {
				e.printStackTrace();
				ApiConfig.offlineEnabled = false;
				throw new RequestException(1026, parentContext.getString(R.string.ssl_error), "");
			}catch (IOException e1) {
				e1.printStackTrace();
				throw e1;
			} catch (RequestException e) {
				e.printStackTrace();
				throw e;
			}

		}
		return null;
	}

	/**
	 * Function to read InputStream
	 */
	String readStream(InputStream is) {
		// Lines are appended without separators, so a body of "a\nb" comes back as "ab"; on a read
		// error the text read so far is returned.
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {

			// InputStreamReader without a charset decodes with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Post Multipart to server
	 * @return response body, or an empty string
	 */

	public String postMultipart(HttpEntity multipartEntity, String url, Context parentContext) throws RequestException {
		String result = "";
		HttpResponse response;
		HttpClient httpClient = createHttpClient(parentContext);
		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Accept", "application/json");
		try {
			// A failure while fetching the token is only printed; the token and platform headers
			// are then skipped and the upload still goes out.
			if (TeamsIDApplication.token == null) {
				String sessionJson = getRequest(ApiConfig.sessionTokenUrl, parentContext);
				TeamsIDApplication.token = new ResponseParser().parseSessionToken(sessionJson);
			}
			httppost.addHeader("token", TeamsIDApplication.token);
			httppost.addHeader("platform","android" );
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(SessionPrefs.getCookie(parentContext) != null) {
			httppost.addHeader("Cookie", SessionPrefs.getCookie(parentContext));
		}
		// The boundary is fixed, so the entity passed in has to be built with this same boundary
		// string for the server to split its parts.
		String boundary = "----WebKitFormBoundary" + "7MA4YWxkTrZu0gW";
		String contentType = "multipart/form-data; boundary=" + boundary;
		httppost.addHeader("Content-Type", contentType);
		try {
			httppost.setEntity(multipartEntity);
			response = httpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				if (multipartEntity != null) {
					result = EntityUtils.toString(httpEntity);
				}
			} else {
				// A non-200 body is returned as well, so callers get text either way and cannot
				// tell the status from the result; an I/O failure leaves the empty string.
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Function to download content from the server
	 * @param fileURL
	 * @param saveFileName
	 * @throws IOException
	 */
	public boolean downloadFile(
			final String fileURL, final String saveFileName, Context context) throws IOException {
		URL url = new URL(fileURL);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		if(SessionPrefs.getCookie(context) != null) {
			httpConn.setRequestProperty("Cookie", SessionPrefs.getCookie(context));
		}
		httpConn.setRequestProperty("Connection", "close");
		// Only the cookie and Connection headers are sent here, not the token header used by the
		// POST methods.
		int responseCode = httpConn.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {
			String fileName = "";
			String disposition = httpConn.getHeaderField("Content-Disposition");
			String contentType = httpConn.getContentType();
			int contentLength = httpConn.getContentLength();

			if (disposition != null) {
				// extracts file name from header field
				int index = disposition.indexOf("filename=");
				if (index > 0) {
					fileName = disposition.substring(index + 10,
							disposition.length() - 1);
				}
			} else {
				// extracts file name from URL
				fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
						fileURL.length());
			}

			// opens input stream from the HTTP connection
			InputStream inputStream = httpConn.getInputStream();

			// opens an output stream to save into file
			FileOutputStream outputStream = new FileOutputStream(saveFileName);

			int bytesRead = -1;
			byte[] buffer = new byte[bufferSize];
			// The body is copied in chunks of at most bufferSize bytes; read returns -1 at end of
			// stream, which ends the loop.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.close();
			inputStream.close();

			System.out.println("File downloaded");
			httpConn.disconnect();
			// true means the whole body was written to saveFileName; a non-200 status returns
			// false without throwing.
			return true;
		} else {
			httpConn.disconnect();
			return false;
		}

	}

	/**
	 * Creates a instance of HttpClient
	 */
	private HttpClient createHttpClient(Context parentContext) {
		try {
			// The client registers only the https scheme on port 443 with the default socket
			// factory and browser-compatible hostname checks, behind a manager that holds a single
			// connection.
			final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			DefaultHttpClient client = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(hostnameVerifier);
			registry.register(new Scheme("https", socketFactory, 443));
			SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
			return httpClient;
		} catch (Exception e) {
			e.printStackTrace();
			// A failure here is printed and null is returned.
			return null;
		}
	}
	TrustManager[] trustAllManagers = new TrustManager[] { new X509TrustManager() {
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		}
	} };

	/**
	 * The context must be an Activity because of the cast; the toast is posted to the UI thread
	 * since these requests run off it.
	 */
	void showLoginToast(final Context context) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context,"Please wait. Logging in...", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Returns true only for a JSON object whose status field equals "error" in any letter case; a
	 * body that is not JSON gives false.
	 */
	boolean isErrorResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("error")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * All logout work runs on a new thread, so this method returns at once and the caller cannot
	 * wait for the database reset to finish.
	 */
	void logoutAndRedirect(final Context parentContext) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// Intercom is logged out only when no self-hosted server value is stored at all;
				// an empty string still counts as set.
				if (SessionPrefs.getSelfHostedServer(parentContext) == null) {
					Intercom.client().logout();
				}

				if (((TeamsIDApplication) parentContext.getApplicationContext()).googleApiClient != null && ((TeamsIDApplication) parentContext.getApplicationContext()).googleApiClient.isConnected()) {
					((TeamsIDApplication) parentContext.getApplicationContext()).googleApiClient.disconnect();
				}
				try {
					KeyWrapper keyWrapper = new KeyWrapper();
					// Deleting the stored key and resetting the database share one try, so if the
					// key deletion throws, the database is not reset, yet the token is still
					// cleared and the login screen still opens.
					keyWrapper.deleteKey("teamsid");
					TeamsDatabase teamsDatabase = new TeamsDatabase(parentContext);
					teamsDatabase.resetDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				TeamsIDApplication.token = null;
				TeamsIDApplication.currentUser = null;
				Intent loginIntent = new Intent();
				loginIntent.setClass(parentContext, LoginScreenActivity.class);
				// NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK removes
				// the earlier screens so the user cannot navigate back into the session.
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				parentContext.startActivity(loginIntent);
			}
		};
		thread.start();
	}

	/**
	 * Header names are matched ignoring case, and the null key that HttpURLConnection uses for the
	 * status line is skipped.
	 */
	String extractSessionCookie(Map<String, List<String>> map, Context parentContext) {
		for (String header : map.keySet()) {
			if (header != null) {
				if (header.equalsIgnoreCase("Set-Cookie")) {
					List<String> data = map.get(header);
					for(int i=0; i<data.size(); i++) {
						// A self-hosted server takes the first Set-Cookie value as it is;
						// otherwise the first value containing pwdman_session is taken, attributes
						// included, and null means none matched.
						if (SessionPrefs.getSelfHostedServer(parentContext) != null && SessionPrefs.getSelfHostedServer(parentContext).length() > 0) {
							return data.get(i);
						} else if(data.get(i).contains("pwdman_session")) {
							return data.get(i);
						}
					}
				}
			}
		}
		return null;
	}
}
