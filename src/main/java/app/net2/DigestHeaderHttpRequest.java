/*
 * Signed request that adds DefaultHeaders to the connection, then runs the parent's signed
 * exchange and response checks.
 */
package app.net2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DigestHeaderHttpRequest extends DigestHttpRequest {

    @Override
    public InputStream readSignedResponse(SignatureInfo info,
                                          HttpURLConnection connection, String bodyText) throws IOException {

        // set default headers
        this.addDefaultHeaders(connection);
        // Headers must be set before the parent writes the body or reads the response code,
        // because HttpURLConnection rejects request properties once it is connected.
        return super.readSignedResponse(info, connection, bodyText);
    }

    public final void addDefaultHeaders(HttpURLConnection connection) {

        for (int ii = 0; ii < DefaultHeaders.defaultHeaders.length; ++ii) {

            String[] header = DefaultHeaders.defaultHeaders[ii];
            connection.setRequestProperty(header[0], header[1]);
        }
    }
}
