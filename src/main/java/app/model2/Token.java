/*
 * Serializable wrapper around one @Persisted string value, built either empty or with its value at
 * once.
 */
package app.model2;

import persist.Persisted;

import java.io.Serializable;

public class Token implements Serializable {

    public static final long serialVersionUID = -366278862284050890L;


    @Persisted
    public String value;

    /**
     * Leaves value null until setValue is called.
     */
    public Token() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Token(String value) {
        this.value = value;
    }
}
