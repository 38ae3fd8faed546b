package backend;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's web backend: its token, password and signature scheme (the app's
 * util.AES64 and App.signature do the same on the phone).
 * <ul>
 * <li>getTokenKey(seed) = first 16 lowercase hex characters of MD5(seed, UTF-8);</li>
 * <li>aesEncrypt = AES/ECB/PKCS5Padding with the key's UTF-8 bytes, Base64 without line breaks;</li>
 * <li>request token for P = aesEncrypt(P, getTokenKey(P));</li>
 * <li>password on the wire = Base64(raw 16-byte MD5 of the password);</li>
 * <li>signature = SHA-1 hex (lowercase) of token, timestamp and nonce sorted and joined.</li>
 * </ul>
 */
public final class Crypto {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Crypto() {
    }

    public static String getTokenKey(String seed) {
        return hex(digest("MD5", seed)).substring(0, 16);
    }

    public static String aesEncrypt(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the text is no cipher text of this key. */
    public static String aesDecrypt(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** True when token is the request token of p (decrypted and compared). */
    public static boolean checkRequestToken(String p, String token) {
        return token != null && !token.isEmpty() && p.equals(aesDecrypt(token, getTokenKey(p)));
    }

    /** A password as it travels: Base64 of the raw MD5 digest. */
    public static String password(String plain) {
        return Base64.getEncoder().encodeToString(digest("MD5", plain));
    }

    public static String signature(String timestamp, String nonce, String token) {
        String[] parts = {token, timestamp, nonce};
        Arrays.sort(parts);
        return hex(digest("SHA-1", parts[0] + parts[1] + parts[2]));
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
