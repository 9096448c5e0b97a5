/*
 * Holds a primary and a secondary string with plain getters and setters; both start null, and no
 * code here links the two.
 */
package app.download;

public class NamePair {
    public String secondary;
    public String primary;

    public String getSecondary() {
        return secondary;
    }

    public String getPrimary() {
        return primary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }
}
