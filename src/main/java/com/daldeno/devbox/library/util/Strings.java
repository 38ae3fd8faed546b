/*
 * Static string helpers: null-aware empty and equality checks, a mobile number check, numeric
 * version comparison, and an MD5 digest that encodeBase64 turns into one line of text.
 */
package com.daldeno.devbox.library.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public final class Strings {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** 大陆手机号：1 开头的 11 位数字 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private Strings() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * 任一为空则返回 true
     */
    public static boolean hasEmpty(CharSequence... values) {
        // A null array counts as empty, while an array with no elements passes the loop and
        // returns false.
        if (values == null) {
            return true;
        }
        for (CharSequence value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isPhoneNum(String number) {
        return number != null && PHONE.matcher(number).matches();
    }

    /**
     * 按数字逐段比较版本名（"4.10" 在 "4.9" 之后），缺的段与空段按 0 计。
     */
    public static int compareVersion(String a, String b) {
        // Example: "4.10" vs "4.9" splits into [4, 10] and [4, 9]; part 0 ties and part 1 gives 10
        // > 9, so the result is positive. "4" vs "4.0" is 0, since the missing part counts as 0. A
        // null argument or a part with letters throws.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
    }

    /**
     * MD5 摘要（16 字节原始值），null 按空串处理。
     */
    public static byte[] encodeMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest((text == null ? "" : text).getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64，不换行（NO_WRAP）。
     */
    public static String encodeBase64(byte[] data) {
        // A 16-byte MD5 digest becomes 24 characters ending in "==", with no trailing newline.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
