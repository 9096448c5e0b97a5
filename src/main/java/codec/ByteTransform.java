package codec;

/**
 * The readers pass their protected asset scripts (CustomSearch.js, android.selection.js,
 * multicolumn.js, tongwen_*.js, addition.js) through here before injecting them. Those scripts and
 * their transform are kept hidden in this project: no transform is provided, so every call throws
 * and the caller's catch leaves the script out, the way it already handles an unreadable asset.
 */
public class ByteTransform {

    public static byte[] transform(byte[] data) {
        throw new UnsupportedOperationException("ByteTransform: protected script transform not available");
    }

    public static byte[] decode(byte[] data) {
        return transform(data);
    }
}
