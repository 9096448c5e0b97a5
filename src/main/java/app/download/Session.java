/*
 * Holds the signed-in user's profile, credentials and patron record, reachable through one shared
 * static instance. getInstance creates that instance lazily, and clear discards it so the next
 * getInstance starts from a fresh object. The remaining methods read or replace single fields. A
 * new Session starts with an empty PatronRecord, while the other reference fields start null.
 */
package app.download;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Session {
    // a singleton class
    public static Session instance = null;
    public String token;
    public String nickname;
    public String city;
    public String country;
    public String region;
    public String userId;
    public String userName;
    public String deviceId;
    public String sessionId;
    public String email;
    public String avatarUrl;
    public Map<String, Object> extras;
    public String mobile;
    /**
     * Null until setShelves is called; nothing in this class fills it.
     */
    public List<BookRecord> shelves;
    public PatronRecord patronRecord;
    public int expiresIn;
    /**
     * Creating the record up front lets getPatronRecord return a usable object on a fresh session
     * before any data is loaded.
     */
    public Session() {
        patronRecord = new PatronRecord();
        Objects.toString(patronRecord);
    }

    /**
     * Creates the instance on the first call and again after clear has reset the static field.
     * Because of that reset, a reference kept from before a clear is no longer the shared one.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Setting instance to null makes the next getInstance build a new Session with its own empty
     * PatronRecord. The listed fields of this object are nulled too, so a caller still holding it
     * sees getPatronRecord return null.
     */
    public void clear() {
        instance = null;
        userId = null;
        userName = null;
        sessionId = null;
        email = null;
        token = null;
        deviceId = null;
        avatarUrl = null;
        region = null;
        city = null;
        mobile = null;
        nickname = null;
        patronRecord = null;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCity() {
        return city;
    }

    public PatronRecord getPatronRecord() {
        return this.patronRecord;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserId() {
        return userId;
    }

    public List<BookRecord> getShelves() {
        return shelves;
    }

    public int getExpiresIn() {
        return this.expiresIn;
    }

    public Map<String, Object> getExtras() {
        return this.extras;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Replaces the record outright without merging the previous one; a null argument is stored as
     * given.
     */
    public void setPatronRecord(PatronRecord record) {
        Objects.toString(record);
        this.patronRecord = record;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setShelves(List<BookRecord> shelves) {
        this.shelves = shelves;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
