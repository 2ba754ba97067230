/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as uppercase hexadecimal text. encode turns the cipher output into hex with byte2String. decode
 * turns the hex back into bytes with byte2hex before decrypting. So decode only accepts output of
 * encode made with the same key and DES_KEY.
 */
package com.ixnodor.agent.app.util;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtil {

    //算法
    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * Its bytes serve as the CBC initialization vector in both directions, so encode and decode
     * must see the same value.
     */
    public static String DES_KEY = "IXNODOR";

    //加密
    public static String encode(String key, String data) {
        if (data == null)
            return null;
        try {
            // DESKeySpec uses the first 8 bytes of the key and throws for shorter keys. That and
            // any cipher failure are caught, and null is returned.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            //key的长度不能够小于8位字节
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec iv = new IvParameterSpec(DES_KEY.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            // getBytes and new String use the platform default charset, so both ends must share it
            // for text to survive the round trip.
            byte[] bytes = cipher.doFinal(data.getBytes());
            return byte2String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //解密
    public static String decode(String key, String data) {
        if (data == null)
            return null;
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            //key的长度不能够小于8位字节
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec iv = new IvParameterSpec(DES_KEY.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return new String(cipher.doFinal(byte2hex(data.getBytes())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    private static String byte2String(byte[] b) {
        StringBuilder hs = new StringBuilder();
        String stmp;
        for (int n = 0; b != null && n < b.length; n++) {
            // Masking with 0xFF turns negative bytes positive, and single digits get a leading 0,
            // so each byte becomes exactly two characters; -1 becomes FF and 10 becomes 0A.
            stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1)
                hs.append('0');
            hs.append(stmp);
        }
        return hs.toString().toUpperCase(Locale.CHINA);
    }

    private static byte[] byte2hex(byte[] b) {
        // Odd-length text cannot form whole byte pairs and is rejected; decode catches this and
        // returns null.
        if ((b.length % 2) != 0)
            throw new IllegalArgumentException();
        byte[] b2 = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {
            String item = new String(b, n, 2);
            // Each pair parses to 0 to 255 and the cast keeps the low 8 bits, so FF becomes -1,
            // undoing byte2String.
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }
}
