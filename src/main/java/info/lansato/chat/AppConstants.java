package info.lansato.chat;

/**
 * The app's fixed values. init() fills them first thing in onCreate; the keys and IVs are the
 * app's secrets, here placeholders of the right length (16 bytes, AES-128).
 */
public final class AppConstants {
    public static String userAgent = "";
    public static String userAgentSuffix = "";
    // Key and IV of the ad-configuration reply.
    public static byte[] appSecret;
    public static byte[] appValue;
    // Key and IV of the login token.
    public static byte[] cipherKey;
    public static byte[] cipherIv;

    private AppConstants() {
    }

    /**
     * Must run before any reader of these fields. Until then the byte arrays are null and
     * userAgentSuffix is empty. getBytes() uses the platform charset.
     */
    public static void init() {
        userAgentSuffix = "YOUR_APP_UA_SUFFIX";
        appSecret = "YOUR_APP_SECRET_".getBytes();
        appValue = "YOUR_APP_VALUE__".getBytes();
        cipherKey = "YOUR_CIPHER_KEY_".getBytes();
        cipherIv = "YOUR_CIPHER_IV__".getBytes();
    }
}
