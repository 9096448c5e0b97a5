package encoding;

import org.apache.commons.codec.binary.Base64;

/**
 * Text codec of bytes: standard Base64 on one line (commons-codec), the form that
 * codec.ByteCodec, app.net.BytePreprocessor and app.io.StringCodec write.
 */
public class ByteEncoding {

    public static byte[] decode(byte[] encoded) {
        return Base64.decodeBase64(encoded);
    }
}
