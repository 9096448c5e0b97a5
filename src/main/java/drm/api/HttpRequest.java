/*
 * A small wrapper around HttpURLConnection: set the method and headers first, then call execute
 * once, and only after that read responseCode and reply headers from the connection it stored.
 */
package drm.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	public int responseCode = 0;

	/**
	 * Used for both the connect and read timeouts, so setTimeout must be called before execute.
	 */
	public int timeoutMillis = 10000;
	public HttpURLConnection conn = null;
	public Map<String, String> headers = new HashMap<String,String>();
	public String method = null;

	public HttpRequest(String method) {
		this.method = method;
	}

	public void setHeader(final String name, final String value) {
		headers.put(name, value);
	}

	public InputStream execute(String endpoint, final String... body) throws IOException {
		URL requestURL = new URL(endpoint);
		conn = (HttpURLConnection) requestURL.openConnection();
		conn.setConnectTimeout(timeoutMillis);
		conn.setReadTimeout(timeoutMillis);

		if (method != null) {
			conn.setRequestMethod(method);
		}

		conn.setUseCaches(false);
		// Redirects are not followed, so a 3xx reply reaches callers as its status code.
		conn.setInstanceFollowRedirects(false);

		if (headers != null && !headers.isEmpty()) {
			for (String key : headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}
		}

		// Only the first body argument is sent, encoded as UTF-8; with no argument nothing is
		// written.
		if (body.length != 0) {
			String reqBody = body[0];
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
			wr.write(reqBody);
			wr.flush();
			wr.close();
		}

		responseCode = conn.getResponseCode();

		InputStream in = null;
		try {
			in = conn.getInputStream();
		} catch (FileNotFoundException e) {
			// HttpURLConnection throws FileNotFoundException for statuses such as 404, and in that
			// case null is returned while responseCode still holds the status.
			e.toString();
		}
		return in;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getResponseCode() {
		return responseCode;
	}

    public String getHeader(String name) {
        // conn is only set by execute, so calling this before execute throws NullPointerException.
        return conn.getHeaderField(name);
    }

    public void setTimeout(final int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
