/*
 * Base request that holds connection settings and the last response's metadata. open and
 * openSigned call connect, which builds the HttpURLConnection from the current fields, then pass
 * it to readResponse or readSignedResponse. Those two return null here and are overridden by
 * subclasses that send the body and read the reply. Headers, timeout and expectedChecksum must be
 * set before open, because connect reads them at that point.
 */
package app.net2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpRequest {

    public HttpURLConnection connection;
    public String method;
    public int responseCode;
    public String contentLength;
    /**
     * Used for both the connect and the read timeout, 90 s by default.
     */
    public int timeoutMillis = 90000;
    /**
     * Copied onto the connection last in connect, so an entry here can replace Accept-Language.
     */
    public Map<String, String> headers = new HashMap<String, String>();
    public String expectedChecksum;
    public String responseChecksum;

    public HttpRequest() {
    }

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public InputStream readResponse(HttpURLConnection connection, String bodyText) throws IOException {
        return null;
    }

    public InputStream readSignedResponse(SignatureInfo info, HttpURLConnection connection, String bodyText) throws IOException {
        return null;
    }

    /**
     * @return the contentLength
     */
    public String getContentLength() {
        return contentLength;
    }

    public String getHeader(String name) {
        // Before connect there is no connection, so any header reads as an empty string.
        if (this.connection == null) return "";
        return this.connection.getHeaderField(name);
    }

    public String getResponseChecksum() {
        return responseChecksum;
    }

    public InputStream open(String uri) throws IOException {
        this.connect(uri);
        return readResponse(connection, null);
    }

    public InputStream open(String uri, String bodyText) throws IOException {
        this.connect(uri);
        return readResponse(connection, bodyText);
    }

    public InputStream openSigned(SignatureInfo info, String uri, String bodyText) throws IOException {
        this.connect(uri);
        return readSignedResponse(info, connection, bodyText);
    }

    /**
     * @return Locale tag associated with current system locale.
     */
    public String getLocaleTag() {

        // Builds language-country, e.g. zh_TW gives zh-TW. A locale without a country gives a
        // trailing dash such as zh-, which connect treats as en-US.
        Locale loc = Locale.getDefault();
        return String.format("%s-%s", loc.getLanguage(), loc.getCountry());
    }

    public String getMethod() {
        return this.method;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public void connect(String uri)
            throws IOException {

        // build a connection
        URL url = new URL(uri);
        this.connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(this.timeoutMillis);
        connection.setReadTimeout(this.timeoutMillis);
        // GET is only the default; subclasses apply getMethod in their read step.
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        // Redirect responses come back with their own status code instead of being followed.
        connection.setInstanceFollowRedirects(false);
        if (this.expectedChecksum != null) {
            connection.addRequestProperty("MD5-CheckSum", this.expectedChecksum);
        }
        // Only zh-TW and zh-CN are passed through; every other locale asks for en-US.
        final String localeTag = this.getLocaleTag();
        if (localeTag.equals("zh-TW")) {
            connection.setRequestProperty(
                    "Accept-Language", "zh-TW");
        } else if (localeTag.equals("zh-CN")) {
            connection.setRequestProperty(
                    "Accept-Language", "zh-CN");
        } else {
            connection.setRequestProperty(
                    "Accept-Language", "en-US");
        }

        if (headers != null && !headers.isEmpty()) {

            for (String key : this.headers.keySet()) {
                connection.setRequestProperty(key, this.headers.get(key));
            }
        }

    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setTimeoutMillis(int millis) {
        this.timeoutMillis = millis;
    }
}
