/*
 * Sends a request without signing. It applies the chosen method, writes any body as UTF-8, records
 * the status and two response headers, and returns the response or error stream.
 */
package app.net2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class PlainHttpRequest extends HttpRequest {

    @Override
    public InputStream readResponse(HttpURLConnection connection, String bodyText) throws IOException {

        // A null method leaves the GET that connect set.
        final String method = this.getMethod();

        if (method != null) {
            connection.setRequestMethod(method);
        }

        // A null body sends nothing. A non-null body, even an empty one, turns on output and opens
        // the output stream.
        if (bodyText != null) {
            // open a body connection
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // write the body data
            OutputStreamWriter writer;
            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(bodyText);
            writer.flush();
            writer.close();
        }

        // Reading the status sends the request. Content-Length and MD5-CheckSum are stored as raw
        // header strings, which are null when absent.
        this.responseCode = connection.getResponseCode();
        this.contentLength = connection.getHeaderField("Content-Length");
        this.responseChecksum = connection.getHeaderField("MD5-CheckSum");

        InputStream in = null;
        // Codes of 400 and above read the error stream, which is null when the server sent no body.
        if (this.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            in = connection.getErrorStream();
        } else {
            in = connection.getInputStream();
        }
        return in;

    }
}
