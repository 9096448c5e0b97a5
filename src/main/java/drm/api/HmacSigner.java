/*
 * Computes a Base64-encoded HMAC-SHA1 of a string with a string key.
 */
package drm.api;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HmacSigner {
	
	public static final String ALGORITHM = "HmacSHA1";
	
    public static String sign(final String data, final String key) 
    		throws java.security.SignatureException {
        String result;
        try {
        	// Key and data are turned into bytes with the platform default charset, so both sides
        	// must share it to get matching signatures.
        	SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes());
            result = Base64.encodeBase64String(rawHmac);
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;
    }
    
}
