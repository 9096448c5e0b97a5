/*
 * Every public request method ends in open. open escapes the URL, applies the timeout and every
 * header added so far, and writes any body in fixed-length mode. It records the status before
 * returning the response stream. Form and multipart bodies are built fully in memory first, so
 * their length is known before sending. The headers, timeout and responseCode belong to the
 * instance, so one header goes out with every later call, and responseCode reflects only the
 * latest one.
 */
package app.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The portal client of the tasks: one HttpURLConnection per call, GET, form POST
 * (application/x-www-form-urlencoded in the given charset) and multipart upload. The caller owns
 * and must close the returned stream; a status of 400 or more surfaces as an IOException.
 */
public class HttpClient {

    /**
     * Milliseconds, used for both the connect and the read timeout of each connection.
     */
    public int timeout = 30000;
    public int responseCode;
    /**
     * Keeps insertion order; adding an existing key replaces its value in place.
     */
    public Map<String, String> headers = new LinkedHashMap<>();

    public HttpClient() {
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    /** GET of an API page (XML or JSON). */
    public InputStream httpGetForm(Context context, String url) throws IOException {
        return open(url, "GET", null, null);
    }

    /** GET of any resource, for example a file to save. */
    public InputStream httpGet(Context context, String url) throws IOException {
        return open(url, "GET", null, null);
    }

    public InputStream postStringForm(Context context, Map<String, String> params, String charset, String url) throws IOException {
        return postForm(url, params, charset);
    }

    public InputStream postObjectForm(Context context, String charset, String url, Map<String, Object> params) throws IOException {
        return postForm(url, params, charset);
    }

    /**
     * POSTs multipart/form-data: one file part per stream (named after names[i]) and the field
     * "folder". The streams are read to their end but not closed.
     */
    public InputStream uploadFiles(Context context, String url, String[] names, FileInputStream[] files, String folder) throws IOException {
        // "----" plus the 32 hex digits of a random UUID keeps file bytes from likely matching the
        // delimiter line.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (folder != null) {
            writeText(body, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"folder\"\r\n\r\n"
                    + folder + "\r\n");
        }
        for (int i = 0; files != null && i < files.length; i++) {
            // Each part's field name is "file" plus its index. A missing or null name falls back
            // to that text as well. Only the text after the last '/' becomes the filename, so
            // "a/b/c.pdf" is sent as "c.pdf".
            String path = names != null && i < names.length && names[i] != null ? names[i] : "file" + i;
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            writeText(body, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file" + i + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            byte[] buffer = new byte[8192];
            int read;
            // Each file is copied whole into the in-memory body, so memory use grows with the
            // total upload size.
            while ((read = files[i].read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            writeText(body, "\r\n");
        }
        // The closing delimiter is written even when there are no parts, leaving a valid empty
        // multipart body.
        writeText(body, "--" + boundary + "--\r\n");
        return open(url, "POST", "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private InputStream postForm(String url, Map<String, ?> params, String charset) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Pairs are joined with '&' in the map's iteration order. String.valueOf sends a
                // null value as the text "null".
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
            }
        }
        return open(url, "POST", "application/x-www-form-urlencoded; charset=" + charset,
                sb.toString().getBytes(charset));
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Percent-encodes (as UTF-8) the spaces and non-ASCII characters that some callers put into a
     * URL unencoded, as Android's own HttpURLConnection does; everything else is left as given.
     */
    public static String escapeUrl(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            // Escapes bytes up to 0x20 and from 0x7f upward. A space becomes %20, and "é" (UTF-8
            // C3 A9) becomes %C3%A9. A '%' already present is kept, so an escaped URL passes
            // through unchanged.
            if (c <= 0x20 || c >= 0x7f) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private InputStream open(String url, String method, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
        connection.setConnectTimeout(this.timeout);
        connection.setReadTimeout(this.timeout);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        for (Map.Entry<String, String> header : this.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.flush();
            out.close();
        }
        // getResponseCode sends the request and waits for the status. For 400 and above,
        // getInputStream then throws the IOException callers see, with responseCode already set.
        this.responseCode = connection.getResponseCode();
        return connection.getInputStream();
    }
}
