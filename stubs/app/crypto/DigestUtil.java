// Stand-in for the Baidu SDK's signature digest helper (MD5 hex of an app signature; log switch).
package app.crypto;

import java.security.MessageDigest;

public final class DigestUtil {
    public static boolean logEnabled;

    public static String signatureHash(byte[] signature) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(signature)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
