/*
 * Static helpers for HMAC, AES and RSA encryption, key loading and small encoding jobs. The AES
 * methods build a "mode/padding" transformation from the codes that CipherMode and CipherPadding
 * resolve, wrap the raw key bytes in an AES SecretKeySpec, and, for the AES_192_CBC code alone,
 * pass the shared static ivBytes as the IV, so that array must be set before that mode is used.
 * The RSA methods use PKCS#1 v1.5 padding with keys from an X.509 certificate stream
 * (loadPublicKey), a PKCS12 keystore (loadPrivateKey) or the caller. Many getInstance calls choose
 * their overload by Build.VERSION.SDK_INT, and many methods print a caught exception and return
 * null.
 */
package drm.api;

import android.os.Build;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import crypto.DrmConstants;
import crypto.CipherMode;
import crypto.CipherPadding;

public class CryptoUtils {

    public static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * keyBytes and ivBytes start empty and are static, so a value assigned to either is shared by
     * every caller in the process; ivBytes is what every AES_192_CBC branch below uses as the IV.
     */
    public static byte[] keyBytes = new byte[0];
    // 与key对应的iv
    public static byte[] ivBytes = new byte[0];

    /**
     * Returns its argument unchanged, null included.
     */
    public static String identity(String xmLines) {
        return xmLines;
    }

    public static String identityText(String xmLines) {
        return xmLines;
    }

    /**
     * HMAC SHA 256 摘要
     *
     * @param info
     * @param key
     * @return
     */
    public static String hmacSha256(String info, String key) throws SignatureException {

        String result = null;
        try {
            // Key and message are turned into bytes with the platform default charset, so the same
            // strings can give different MACs on platforms with different defaults.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(info.getBytes());
            // The output is Base64, not hex: the 32-byte HMAC-SHA256 becomes 44 characters, ending
            // in one '=' because 32 mod 3 is 2.
            byte[] hexBytes = Base64.encodeBase64(rawHmac);
            result = new String(hexBytes);

        } catch (Exception e) {
            // Every failure, a null key or info included, is rethrown as SignatureException that
            // keeps only the original message.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;
    }

    /**
     * 生成AES密钥对象
     */
    public static SecretKey generateAesKey() throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator kgen;
        // From API 28 on, the provider-less overload is used, which picks the highest-priority
        // installed provider.
        if (Build.VERSION.SDK_INT >= 28) kgen = KeyGenerator.getInstance("AES");
        else
            kgen = KeyGenerator.getInstance("AES", "");
        SecureRandom doSecureRandom = SecureRandom.getInstance("");
        // A 192-bit size gives 24-byte keys, which is what generateAesKeyBytes and getDefaultKey
        // hand out.
        kgen.init(192, doSecureRandom);
        return kgen.generateKey();
    }

    public static InputStream decryptStream(InputStream in, byte[] key, int mode, int padding) {
        CipherInputStream dos;
        try {
            // The names for the mode and padding codes are joined with a slash to form the
            // transformation string passed to Cipher.getInstance.
            StringBuffer sbTransformation = new StringBuffer(CipherMode.getNameByCode(mode)).append("/")
                    .append(CipherPadding.getNameByCode(padding));
            Cipher cipher = null;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance(sbTransformation.toString());
            else cipher = Cipher.getInstance(sbTransformation.toString(), "");
            // The key bytes are used as they are; AES accepts 16, 24 or 32 bytes, and any other
            // length makes init throw, so the method returns null.
            Key secretKey = new SecretKeySpec(key, "AES");
            // Only AES_192_CBC receives an IV, taken from ivBytes; it must equal the IV used to
            // encrypt, and while ivBytes is still empty init fails for lack of a 16-byte IV.
            if (CipherMode.AES_192_CBC.getCode().intValue() == mode) {// 如果是AES_192_CBC 需要添加偏移的Iv byte[]
                IvParameterSpec ps = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ps);
            } else cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // Decryption happens only as the caller reads the returned stream, so errors raised
            // then are not caught by this method.
            dos = new CipherInputStream(in, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dos;
    }

    public static byte[] decryptBytes(byte[] contents, byte[] key, int mode, int padding) {
        byte[] bOut = null;
        try {
            StringBuffer sbTransformation = new StringBuffer(CipherMode.getNameByCode(mode)).append("/")
                    .append(CipherPadding.getNameByCode(padding));
            Cipher cipher;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance(sbTransformation.toString());
            else cipher = Cipher.getInstance(sbTransformation.toString(), "");
            Key secretKey = new SecretKeySpec(key, "AES");
            if (CipherMode.AES_192_CBC.getCode().intValue() == mode) {// 如果是AES_192_CBC 需要添加偏移的Iv byte[]
                IvParameterSpec ps = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ps);
            } else cipher.init(Cipher.DECRYPT_MODE, secretKey);
            int len = contents.length;
            // getOutputSize gives an upper bound for the combined output of update and doFinal;
            // update writes from offset 0 and doFinal appends at ctLen.
            bOut = new byte[cipher.getOutputSize(len)];
            int ctLen = cipher.update(contents, 0, len, bOut, 0);
            ctLen += cipher.doFinal(bOut, ctLen);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when any step throws, whether building the transformation, initialising the cipher
        // or finishing the data.
        return bOut;
    }

    /**
     * 使用RSA算法解密
     */
    public static byte[] rsaDecryptWithCert(byte[] encBytes, InputStream inStream) {
        try {
            // The certificate's public key is used in DECRYPT_MODE, so the input must have been
            // made with the matching private key.
            PublicKey publicKey = loadPublicKey(inStream);
            Cipher cipher;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            else cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            // doFinal accepts a single RSA block: the modulus length in bytes, for example 256 for
            // a 2048-bit key.
            return cipher.doFinal(encBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] rsaDecryptWithKeystore(byte[] encBytes, InputStream inStream, char[] passwrd) {
        try {
            // The key comes from the keystore's first key entry; if there is none, loadPrivateKey
            // returns null, init throws and the method returns null.
            PrivateKey privateKey = loadPrivateKey(inStream, passwrd);
            Cipher cipher;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            else cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] rsaDecrypt(byte[] encBytes, Key key) {
        try {
            Cipher cipher;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            else cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使用AES算法加密
     */
    public static InputStream encryptStream(InputStream stream, byte[] key, int mode, int padding) {
        CipherInputStream dos;
        try {
            StringBuffer sbTransformation = new StringBuffer(CipherMode.getNameByCode(mode)).append("/")
                    .append(CipherPadding.getNameByCode(padding));
            Cipher cipher = null;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance(sbTransformation.toString());
            else cipher = Cipher.getInstance(sbTransformation.toString(), "");
            Key secretKey = new SecretKeySpec(key, "AES");
            if (CipherMode.AES_192_CBC.getCode().intValue() == mode) {// 如果是AES_192_CBC 需要添加偏移的Iv byte[]
                IvParameterSpec ps = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ps);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            // The returned stream wraps the plaintext source, so reading it yields ciphertext
            // produced as the data is pulled through.
            dos = new CipherInputStream(stream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dos;
    }

    public static byte[] encryptBytes(byte[] contents, byte[] key, int mode, int padding) {
        byte[] bOut = null;
        try {
            StringBuffer sbTransformation = new StringBuffer(CipherMode.getNameByCode(mode)).append("/")
                    .append(CipherPadding.getNameByCode(padding));
            Cipher cipher;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance(sbTransformation.toString());
            else cipher = Cipher.getInstance(sbTransformation.toString(), "");
            Key secretKey = new SecretKeySpec(key, "AES");
            if (CipherMode.AES_192_CBC.getCode().intValue() == mode) {// 如果是AES_192_CBC 需要添加偏移的Iv byte[]
                IvParameterSpec ps = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ps);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            int len = contents.length;
            // With a padding such as PKCS5 on 16-byte blocks, the output rounds up to the next
            // whole block: 20 input bytes give 32, and 16 also give 32, because a full padding
            // block is added.
            bOut = new byte[cipher.getOutputSize(len)];
            int ctLen = cipher.update(contents, 0, len, bOut, 0);
            ctLen += cipher.doFinal(bOut, ctLen);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bOut;
    }

    /**
     * 使用RSA算法加密
     */
    public static byte[] rsaEncryptWithCert(byte[] byteContent, InputStream inStream) {
        try {
            PublicKey publicKey = loadPublicKey(inStream);
            Cipher cipher;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            else cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 encryption takes at most the modulus length minus 11 bytes, for example
            // 245 bytes with a 2048-bit key; longer input throws and the method returns null.
            return cipher.doFinal(byteContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] rsaEncryptWithCertPath(byte[] encBytes, InputStream inStream, String certFile) {
        try {
            PublicKey publicKey = loadPublicKey(inStream);
            Cipher cipher;
            if (Build.VERSION.SDK_INT >= 28) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            else cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(encBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] rsaEncrypt(byte[] encBytes, Key key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(encBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 生成AES密钥字节数组
     */
    public static byte[] generateAesKeyBytes() {
        SecretKey sKey;
        try {
            sKey = generateAesKey();
            // Returns the 24 encoded bytes of a freshly generated key, or null when key generation
            // throws.
            return sKey.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取AES加密的偏移向量
     */
    public static byte[] getIv() {
        // Returns the shared array itself, so a caller that writes into it changes the IV used by
        // later AES_192_CBC calls.
        return ivBytes;
    }

    /**
     * 生成一个默认密钥
     */
    public static byte[] getDefaultKey() {
        // Each call yields a new random key through generateAesKeyBytes, so two calls never return
        // one fixed value.
        return generateAesKeyBytes();
    }

    public static String digestHex(byte[] content) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("");
            mdTemp.update(content);
            byte[] md = mdTemp.digest();
            // Only the first 16 digest bytes are converted, two lowercase hex characters each,
            // filling exactly 32 characters.
            char str[] = new char[32];

            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = md[i];
                // The shift binds tighter than &, so the high nibble is (byte0 >> 4) & 0xf; for
                // byte0 = -89 (0xA7) the shift gives -6, masked to 0xa, and the low nibble is 7,
                // producing "a7".
                str[k++] = hexDigits[byte0 >> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 用于解密时加载证书的私钥
     */
    public static PrivateKey loadPrivateKey(InputStream certFile, char[] password) throws Exception {
        KeyStore ks;
        if (Build.VERSION.SDK_INT >= 28) ks = KeyStore.getInstance("PKCS12");
        else ks = KeyStore.getInstance("PKCS12", "");
        ks.load(certFile, password);
        Enumeration aliasesEnum = ks.aliases();
        while (aliasesEnum.hasMoreElements()) {
            String keyAlias = (String) aliasesEnum.nextElement();
            // Aliases are visited in the keystore's own order, and the first key entry wins; the
            // store password is also used as the key password.
            if (ks.isKeyEntry(keyAlias)) {
                PrivateKey key = (PrivateKey) ks.getKey(keyAlias, password);
                return key;
            }
        }
        // Null when the store holds no key entries at all.
        return null;
    }

    /**
     * 从证书中加载公钥
     */
    public static PublicKey loadPublicKey(InputStream certFile)
            throws NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        CertificateFactory cf = null;
        if (Build.VERSION.SDK_INT >= 28) cf = CertificateFactory.getInstance("");
        else cf = CertificateFactory.getInstance("", "");
        // generateCertificate reads one certificate from the stream, and the cast expects it to be
        // X.509.
        X509Certificate v = (X509Certificate) cf.generateCertificate(certFile);
        PublicKey publicKey = v.getPublicKey();
        return publicKey;
    }

    /**
     * 注册安全Provider
     *
     * @throws Exception
     */
    public static void registerProvider() throws Exception {
        // Creates the class named by DrmConstants.securityProviderClass through its no-argument
        // constructor and appends it to the provider list; addProvider ignores a provider whose
        // name is already installed, so repeated calls add it only once.
        Security.addProvider((Provider) Class.forName(DrmConstants.securityProviderClass).newInstance());
    }

    /**
     * URL 編碼 (UTF-8), for a path segment or a query value
     */
    public static String encodeForUrl(String text) throws UnsupportedEncodingException {
        // Encodes with form-style URL rules in UTF-8, for example "a/b&c" becomes "a%2Fb%26c".
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * Base64 編碼
     */
    public static String encodeBytes(byte[] bytes) {
        // The single-argument encodeBase64 does not insert line breaks; 3 input bytes give 4
        // characters and 4 bytes give 8, ending in "==".
        return new String(Base64.encodeBase64(bytes));
    }

    public static void printBytes(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        int len = bytes.length;
        // Masking with 0xFF prints each byte as an unsigned value from 0 to 255, so (byte) -1
        // appears as 255, and every value is followed by ", ".
        for (int i = 0; i < len; i++) sb.append(bytes[i] & 0xFF).append(", ");
        System.out.println("### printBytes : " + sb.toString());
    }

}
