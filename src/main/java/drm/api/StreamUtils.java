/*
 * Reads a whole stream into a string.
 */
package drm.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtils {
    public static String readStream(InputStream in) throws IOException {
        // A null stream gives "", which lets callers pass the null that HttpRequest.execute may
        // return.
        if (in != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                // The bytes are decoded as UTF-8 and the stream is closed in the finally block
                // even when reading fails.
                Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
}
