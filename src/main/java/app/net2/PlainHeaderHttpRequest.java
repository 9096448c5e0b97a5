/*
 * Plain request that copies DefaultHeaders onto the connection before the parent sends it.
 */
package app.net2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class PlainHeaderHttpRequest extends PlainHttpRequest {

    @Override
    public InputStream readResponse(HttpURLConnection connection, String bodyText) throws IOException {

        // set default headers
        this.addDefaultHeaders(connection);
        // Headers go on first, because the parent's body write and response-code read connect,
        // after which properties can no longer be set.
        return super.readResponse(connection, bodyText);
    }

    public final void addDefaultHeaders(HttpURLConnection connection) {

        for (int ii = 0; ii < DefaultHeaders.defaultHeaders.length; ++ii) {

            String[] header = DefaultHeaders.defaultHeaders[ii];
            connection.setRequestProperty(header[0], header[1]);
        }
    }
}
