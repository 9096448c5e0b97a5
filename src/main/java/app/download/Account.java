/*
 * Holds a user's token, name and email as public fields with matching getters and setters. Nothing
 * here checks or transforms the values, so each getter returns exactly what was last set or
 * assigned.
 */
package app.download;

public class Account {
    public String token;
    public String name;
    public String email;

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setName(String name) {
        this.name = name;
    }

    // reads every value; the results are not used
    public void readAll() {
        getToken();
        getName();
        getEmail();
    }
}
