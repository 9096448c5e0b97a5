package app.download;

/**
 * Two strings. Both are null until set.
 */
public class TextPair {
    public String left;
    public String right;

    public String getRight() {
        return this.right;
    }

    public String getLeft() {
        return this.left;
    }

    public void setRight(String _right) {
        right = _right;
    }

    public void setLeft(String _left) {
        left = _left;
    }
}
