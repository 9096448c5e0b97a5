/*
 * Serializable bundle of a user id, access and refresh token strings and a java.security.Key,
 * exposed through public fields and plain accessors.
 */
package app.model2;

import java.io.Serializable;
import java.security.Key;

public class Credentials implements Serializable {

    public static final long serialVersionUID = -3757168976934038987L;

    public String userId;
    public String accessToken;
    public String refreshToken;
    /**
     * java.security.Key extends Serializable, so the key is written along with the tokens whenever
     * this object is serialized.
     */
    public Key key;

    public Key getKey() {
        return key;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
