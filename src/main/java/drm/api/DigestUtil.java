package drm.api;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * SHA-256 of a text's UTF-8 bytes: the message digest that DRM and library requests sign.
 */
public class DigestUtil {
    public static byte[] digest(String text) {
        return DigestUtils.sha256(text);
    }

    public static byte[] encode(String text) {
        return DigestUtils.sha256(text);
    }
}
