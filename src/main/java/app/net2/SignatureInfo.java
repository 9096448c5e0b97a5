package app.net2;

import java.security.PublicKey;

/**
 * Digest and timestamp go out as request headers. The public key checks the response signature.
 */
public class SignatureInfo {

    public PublicKey publicKey;
    /**
     * Must be non-null; it is sent as its decimal string.
     */
    public Long timestamp;
    public String digest;

    public SignatureInfo(PublicKey publicKey, Long timestamp, String digest) {
        super();
        this.publicKey = publicKey;
        this.timestamp = timestamp;
        this.digest = digest;
    }

    /**
     * @return the digest
     */
    public String getDigest() {
        return digest;
    }

    /**
     * @return the publicKey
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * @param digest the digest to set
     */
    public void setDigest(String digest) {
        this.digest = digest;
    }

    /**
     * @param publicKey the publicKey to set
     */
    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
