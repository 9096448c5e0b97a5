/*
 * Provides static helpers that run a javax.crypto Cipher over byte arrays and load a whole file
 * into memory. encrypt and decrypt supply a fixed key literal and the "AES" name, then hand off to
 * the keyed variants. The keyed variants build a Cipher and initialise it with a SecretKeySpec
 * made from the same key and algorithm name. They then run doFinal. Errors are printed and turn
 * into a null result rather than a thrown exception.
 */
package app.asset.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import encoding.ByteEncoding;

public class AesUtils {

    /**
     * Null input returns null at once; otherwise the result is whatever decryptWithKey gives for
     * the fixed key, including null on any cipher failure.
     */
    public static byte[] decrypt(byte[] encrypted) {
        if (encrypted == null)
            return null;
        return decryptWithKey(encrypted, new byte[]{}, "AES");
    }

    /**
     * Returns null if any argument is null, if no Cipher exists for algorithm, or if init or
     * doFinal throws; the one algorithm string names both the transformation and the SecretKeySpec
     * key type.
     */
    public static byte[] decryptWithKey(byte[] encrypted, byte[] key, String algorithm) {
        byte[] result = null;
        if (encrypted != null && key != null && algorithm != null) {
            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance(algorithm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cipher == null)
                return null;
            try {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
                // The input goes through ByteEncoding.decode before decryption, so callers pass
                // bytes in that encoded form rather than raw cipher output.
                result = cipher.doFinal(ByteEncoding.decode(encrypted));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static byte[] encrypt(byte[] sourceData) {
        if (sourceData == null)
            return null;
        return encryptWithKey(sourceData, new byte[]{}, "AES");
    }

    public static byte[] encryptWithKey(byte[] sourceData, byte[] key, String algorithm) {
        byte[] result = null;
        if (sourceData != null && key != null && algorithm != null) {
            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance(algorithm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cipher == null)
                return null;
            try {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
                // No ByteEncoding step is applied here, so the returned bytes are the cipher
                // output exactly as produced.
                result = cipher.doFinal(sourceData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Loads a file from disk to a byte array
     */
    public static byte[] readFile(File inputFile) {
        InputStream fis = null;
        try {
            fis = new FileInputStream(inputFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // Create the byte array to hold the data
        int length = (int) inputFile.length();
        byte[] bytes = new byte[length];

        // Read in the bytes
        int offset = 0;
        int read = 0;

        try {
            // read may deliver fewer bytes than requested, so the loop keeps advancing offset
            // until the buffer is full or read reports end of stream with -1.
            while (offset < length && (read = fis.read(bytes, offset, length - offset)) >= 0) {
                offset += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Ensure all the bytes have been read in
        if (offset < length) {
            try {
                throw new IOException("Could not completely read file " + inputFile.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Close the input stream and return bytes
        try {
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
