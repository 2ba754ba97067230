/*
 * Static byte-level helpers: DES encryption and decryption with a string key, Base64 encoding,
 * chunked RSA public-key encryption, and MD5 hex digests with optional prefix and suffix bytes.
 * Checked exceptions from the DES and RSA paths reach the caller. md5 returns null only when the
 * MD5 algorithm is unavailable.
 */
package com.brarizo.mobile.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncUtils {

    public static int p1, p2, p3, p4;
    public static int t5, t6, t7, t8;
    public static char[] cipher = {};
    public static String desCipherTrans;

    public static String dataEncypt(String data) {
        return data;
    }

    /**
     * DES加密
     */
    public static byte[] desEncCrypto(byte[] data, String key) throws Exception {
        return desCrypto(data, key, Cipher.ENCRYPT_MODE);
    }

    /**
     * DES解密
     */
    public static byte[] desDecCrypto(byte[] data, String key) throws Exception {
        return desCrypto(data, key, Cipher.DECRYPT_MODE);
    }

    private static byte[] desCrypto(byte[] data, String key, int mode) throws Exception {
        Cipher des = Cipher.getInstance("DES");
        // DESKeySpec uses the first 8 bytes of the UTF-8 key and throws when there are fewer. The
        // bare "DES" name leaves the mode and padding to the provider's default.
        des.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return des.doFinal(data);
    }

    public static byte[] base64Crypto(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * RSA公钥(Base64编码的X.509)分段加密
     */
    public static byte[] rsaCrypto(byte[] data, String key) throws Exception {
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding costs 11 bytes per block. With a 1024-bit key, each chunk holds 128
        // - 11 = 117 plaintext bytes. A 300-byte input is split into 117, 117 and 66 bytes, and
        // each chunk encrypts to 128 bytes, giving 384 in total.
        int block = publicKey.getModulus().bitLength() / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty input runs no iterations and yields an empty array.
        for (int i = 0; i < data.length; i += block) {
            out.write(rsa.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return out.toByteArray();
    }

    /**
     * 请求签名: md5(k1 + data + k2) 的十六进制串
     */
    public static String md5(byte[] data, byte[] k1, byte[] k2) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(k1);
            digest.update(data);
            digest.update(k2);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff widens the signed byte to 0..255, so -1 prints as "ff". The digest
                // always becomes 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String md5(String data) {
        // Plain MD5 of the UTF-8 bytes, with empty prefix and suffix.
        return md5(data.getBytes(Charset.forName("UTF-8")), new byte[0], new byte[0]);
    }
}
