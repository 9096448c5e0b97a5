package app.io;

import org.apache.commons.codec.binary.Base64;

/**
 * Text codec of bytes: standard Base64 on one line (commons-codec), the same form as
 * encoding.ByteEncoding.
 */
public class StringCodec {

    public static byte[] encode(byte[] data) {
        return Base64.encodeBase64(data);
    }

    public static byte[] decode(String encoded) {
        return Base64.decodeBase64(encoded);
    }
}
