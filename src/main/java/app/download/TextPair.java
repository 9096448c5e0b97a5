/*
 * Holds a left and a right string with plain getters and setters; both start null.
 */
package app.download;

public class TextPair {
    public String left;
    public String right;

    public String getRight() {
        return this.right;
    }

    public String getLeft() {
        return this.left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
