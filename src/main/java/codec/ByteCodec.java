package codec;

import org.apache.commons.codec.binary.Base64;

/**
 * Text codec of bytes: standard Base64 on one line (commons-codec), read back by
 * encoding.ByteEncoding.
 */
public class ByteCodec {

    public static byte[] encode(byte[] data) {
        return Base64.encodeBase64(data);
    }
}
