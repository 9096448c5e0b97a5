/*
 * Bundles three strings, a name, a kind and a code, behind plain getters and setters; there is no
 * validation, and all three start null.
 */
package app.download;

public class ItemTriple {
    public String name;
    public String kind;
    public String code;
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
