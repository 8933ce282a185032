/*
 * Both directions build a new Cipher through cipher() on every call, so no cipher state is shared
 * between threads. Failures from the cipher, and malformed Base64 on decode, are wrapped in
 * PWShuffleException.
 */
package dranovel.jobserver.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encodes passwords for storage in settings and the database (DES with the product's key, then
 * Base64), and decodes them again. Null and empty strings pass through unchanged.
 */
public final class PWShufflerUtil
{
    private static final byte[] KEY = { 0x67, 0x43, 0x06, 0x14, 0x4B, 0x3B, 0x23, 0x62 };
    /**
     * PKCS5 padding rounds the ciphertext up to whole 8-byte blocks. For example, a 5-byte
     * password becomes 8 bytes (12 Base64 characters), and a 10-byte password becomes 16 bytes (24
     * characters).
     */
    private static final String TRANSFORM = "DES/ECB/PKCS5Padding";

    private PWShufflerUtil()
    {
    }

    public static String wackUsingDes(String stPlain) throws PWShuffleException
    {
        if (stPlain == null || stPlain.length() == 0)
            return stPlain;
        try
        {
            byte[] oOut = cipher(Cipher.ENCRYPT_MODE).doFinal(stPlain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(oOut);
        }
        catch (GeneralSecurityException e)
        {
            throw new PWShuffleException("Cannot encode password", e);
        }
    }

    public static String unwackUsingDes(String stWacked) throws PWShuffleException
    {
        if (stWacked == null || stWacked.length() == 0)
            return stWacked;
        try
        {
            // The stored text is trimmed before Base64 decoding, so surrounding whitespace in a
            // setting does not break decoding.
            byte[] oIn = Base64.getDecoder().decode(stWacked.trim());
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(oIn), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new PWShuffleException("Cannot decode password", e);
        }
    }

    private static Cipher cipher(int iMode) throws GeneralSecurityException
    {
        Cipher oCipher = Cipher.getInstance(TRANSFORM);
        // DESKeySpec reads the first 8 bytes of KEY as the DES key.
        oCipher.init(iMode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
        return oCipher;
    }
}
