/*
 * Checks and masks mobile numbers by length and pattern, and signs text with HmacSHA256 as
 * lowercase hex.
 */
package com.lantavan.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ValidateUtil {

    /**
     * 11 位数字, 以 1 开头
     */
    public static boolean isMobile(String mobile) {
        // matches requires the whole string to fit, so spaces or a leading + fail.
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /**
     * "13812345678" → "138****5678"; 不足 11 位原样返回
     */
    public static String maskMobile(String mobile) {
        if (mobile == null || mobile.length() < 11) {
            return mobile;
        }
        // The first three and last four characters are kept. A 13-character input has its middle
        // six replaced by four stars.
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    /**
     * content 以 secret 为密钥的 HmacSHA256, 小写十六进制
     */
    public static String sign(String content, String secret) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // %02x formats each byte as unsigned, so -1 becomes "ff", and a 32-byte digest gives
            // 64 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
