/*
 * Maps numeric cipher codes to AES transformation names, with getNameByCode falling back to the
 * CBC name for any unknown code.
 */
package crypto;

public enum CipherMode {
    NONE(0, "AES/None"),
    AES_192_CBC(1, "AES/CBC"),

    AES_192_ECB(4, "AES/ECB");

    private Integer code;
    private String name;

    private CipherMode(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public static String getNameByCode(Integer code) {
        // Switching on an Integer unboxes it, so a null code throws NullPointerException. Codes 2
        // and 3, like any other unlisted value, get "AES/CBC".
        switch (code) {
            case 0:
                return NONE.getName();
            case 1:
                return AES_192_CBC.getName();
            case 4:
                return AES_192_ECB.getName();
            default:
                break;
        }
        return AES_192_CBC.getName();
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }
}
