/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64 X.509 text, and returns the
 * ciphertext as Base64 on a single line.
 */
package com.lantavan.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptoUtil {

    /**
     * RSA/ECB/PKCS1Padding 公钥加密
     *
     * @param publicKey Base64 编码的 X.509 公钥
     * @return Base64 编码的密文 (无换行)
     */
    public static String encryptByPublicKey(String data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // With PKCS#1 v1.5 padding, the plaintext may be at most the key size in bytes minus 11,
        // for example 245 bytes for a 2048-bit key; longer UTF-8 input makes doFinal throw.
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
