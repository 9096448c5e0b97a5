package app.net;

import org.apache.commons.codec.binary.Base64;

/**
 * Text codec of bytes: standard Base64 on one line (commons-codec), read back by
 * encoding.ByteEncoding.
 */
public class BytePreprocessor {

    public static String encodeToString(byte[] data) {
        return Base64.encodeBase64String(data);
    }
}
