/*
 * Sends a request carrying a caller-supplied digest and timestamp plus a fresh message id, then
 * checks a successful response before handing it back. A response is accepted only if all three
 * checks pass: its timestamp is at most maxMessageAgeSeconds old, it echoes the sent id, and its
 * RSA-decrypted digest header matches a SHA-256 over the body and timestamp. Any failed check
 * closes the stream and throws. Responses of 400 and above skip all checks and return the error
 * stream.
 */
package app.net2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.UUID;

import drm.api.CryptoUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class DigestHttpRequest extends HttpRequest {

    /**
     * Holds the connection last passed to readSignedResponse, while the inherited connection field
     * is the one that connect builds.
     */
    public HttpURLConnection connection2;

    /**
     * Window in seconds (300). With a response timestamp of 1000, a device clock of 1300 passes
     * and 1301 throws C001.
     */
    public final int maxMessageAgeSeconds = 5 * 60;

    @Override
    public InputStream readSignedResponse(SignatureInfo info,
                                          HttpURLConnection connection, String bodyText) throws IOException {

        this.connection2 = connection;
        // Random id that the server must return in DRM-Origin-Message-Id, which ties the response
        // to this request.
        String messageId = UUID.randomUUID().toString();
        connection.getURL().toString();
        connection.setRequestProperty("DRM-Message-Digest", info.getDigest());
        connection.setRequestProperty("DRM-Message-Timestamp", info.getTimestamp().toString());
        connection.setRequestProperty("DRM-Message-Id", messageId);

        final String method = this.getMethod();

        if (method != null) {
            connection.setRequestMethod(method);
        }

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

        this.responseCode = connection.getResponseCode();
        this.contentLength = connection.getHeaderField("Content-Length");
        this.responseChecksum = connection.getHeaderField("MD5-CheckSum");

        InputStream in = null;
        if (this.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            in = connection.getErrorStream();
        } else {

            in = connection.getInputStream();

            // The timestamp header is parsed as whole seconds and compared with the device clock
            // in seconds.
            String originDate = connection.getHeaderField("DRM-Message-Timestamp");
            Long data = Long.parseLong(originDate);
            java.util.Date today = new java.util.Date();
            Long nowsec = today.getTime() / 1000;
            if (nowsec - data > maxMessageAgeSeconds) {
                in.close();
                throw new IOException("C001");
            }

            if (!messageId.equals(connection.getHeaderField("DRM-Origin-Message-Id"))) {
                in.close();
                throw new IOException("C002");
            }

            // The whole body is buffered because it must be hashed before the caller may read it.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            byte[] data2 = new byte[1024];
            while ((len = in.read(data2)) != -1) {
                bos.write(data2, 0, len);
            }

            final String signaturedigestsrc = connection.getHeaderField("DRM-Message-Digest");
            final byte[] signatureDigest = Base64.decodeBase64(signaturedigestsrc.getBytes());
            final byte[] orignalDigiest = CryptoUtils.rsaDecrypt(signatureDigest, info.getPublicKey());

            // The body bytes become text in the platform default charset and are joined to the
            // response timestamp with "||". That text is hashed with SHA-256 and compared, as
            // Base64, with the decrypted header digest.
            String checkdig = new StringBuffer(new String(bos.toByteArray())).
                    append("||").append(connection.getHeaderField("DRM-Message-Timestamp")).toString();
            byte[] b2 = DigestUtils.sha256(checkdig);
            String checkdigestsrc = new String(org.apache.commons.codec.binary.Base64.encodeBase64(b2));
            String orign = new String(Base64.encodeBase64(orignalDigiest));
            if (!checkdigestsrc.equals(orign)) {
                in.close();
                throw new IOException("C003");
            }
            in.close();

            in = new ByteArrayInputStream(bos.toByteArray());
        }
        return in;
    }
}
