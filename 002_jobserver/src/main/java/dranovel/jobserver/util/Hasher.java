/*
 * Turns a text's UTF-8 bytes into an MD5 digest written as hex; the class keeps no state, so any
 * thread may call it.
 */
package dranovel.jobserver.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hasher
{
    private Hasher()
    {
    }

    /** The MD5 digest of the text, as 32 lower-case hex digits. */
    public static String getQuickHexHash(String stText)
    {
        try
        {
            byte[] oDigest = MessageDigest.getInstance("MD5").digest(stText.getBytes(StandardCharsets.UTF_8));
            StringBuilder oHex = new StringBuilder();
            // %02x pads each of the 16 digest bytes to two digits (0x0a gives "0a"), and negative
            // bytes print unsigned (-1 gives "ff").
            for (byte b : oDigest)
                oHex.append(String.format("%02x", b));
            return oHex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5, so this is not expected; wrapping it as
            // unchecked spares callers a throws clause.
            throw new IllegalStateException(e);
        }
    }
}
