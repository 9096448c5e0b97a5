package app.download;

import java.io.Serializable;

/**
 * A serializable pair of key and value strings. Either may be null until set.
 */
public class KeyValue2 implements Serializable {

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
