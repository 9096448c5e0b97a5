/*
 * Serializable holder of a single Token, so the string is reached through getToken().getValue(),
 * which throws NullPointerException if no token was set.
 */
package app.model2;

import persist.Persisted;

import java.io.Serializable;

public class Wrapper  implements Serializable {

    public static final long serialVersionUID = 9045222617969850633L;

    @Persisted
    public Token token;

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }
}
