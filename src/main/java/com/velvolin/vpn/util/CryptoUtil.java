/*
 * Decrypts Base64-encoded AES ciphertext with a key supplied by the caller. Every failure is
 * logged and becomes an empty array, so a failure and an empty plaintext look the same to callers.
 */
package com.velvolin.vpn.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 解密，IV 与密钥相同；密文为 Base64 文本
 */
public class CryptoUtil {

    /** 内置密钥（十六进制文本） */
    public static final String KEY = "99fda1848aa591e33eabe82df1cf03c1";

    /**
     * @return 明文；失败时返回空数组
     */
    public static byte[] decrypt(byte[] cipherText, byte[] key) {
        try {
            // The MIME decoder skips line breaks and any other characters outside the Base64
            // alphabet.
            byte[] data = Base64.getMimeDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key also serves as the IV, and CBC needs a 16-byte IV, so only 16-byte keys
            // succeed; any other length ends in the empty result.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.error("CryptoUtil", "decrypt failed", e);
            return new byte[0];
        }
    }
}
