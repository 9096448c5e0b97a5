/*
 * Holds one serializable string pair; the getters return exactly what the setters stored, and
 * either value may be null.
 */
package app.download;

import java.io.Serializable;

public class KeyValue implements Serializable {
    public String key;
    public String value;
    public String getKey() {
        return key;
    }
    public String getValue() {
        return value;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
