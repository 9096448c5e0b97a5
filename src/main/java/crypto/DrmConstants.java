/*
 * Holds shared DRM settings: box type names, a progress limit, the server address, the security
 * provider and a timeout.
 */
package crypto;

public class DrmConstants {

    public static final String fileTypeBox = "ftyp";
    public static final String drmHeaderType = "hdcf";
    public static final String drmHeaderTypeCopy = "hdcf";
    public static final Integer maxProgress = 20;
    public static final Integer defaultFlag = 1;

    public static String drmServerUrl = "https://service.ebook.example/DRMServer";
    public static String emptyText = "";
    public static String drmDeviceUuid = "00000000-0000-0000-0000-000000000000";
    public static String securityProvider = "BC";
    /**
     * Names the Bouncy Castle provider class, paired with its provider name "BC".
     */
    public static String securityProviderClass = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    public static int timeoutSeconds = 600;
}
