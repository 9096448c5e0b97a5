/*
 * Maps an integer code to the padding name used in a Cipher transformation string.
 */
package crypto;

/**
 * Padding names for a Cipher transformation, beside CipherMode. Unknown codes fall back to
 * PKCS5Padding.
 */
public enum CipherPadding {
    NO_PADDING(0, "NoPadding"),
    PKCS5_PADDING(1, "PKCS5Padding");

    private Integer code;
    private String name;

    private CipherPadding(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public static String getNameByCode(Integer code) {
        // The switch unboxes code, so a null code throws NullPointerException, while an unknown
        // code such as 2 gives "PKCS5Padding".
        switch (code) {
            case 0:
                return NO_PADDING.getName();
            case 1:
                return PKCS5_PADDING.getName();
            default:
                break;
        }
        return PKCS5_PADDING.getName();
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
