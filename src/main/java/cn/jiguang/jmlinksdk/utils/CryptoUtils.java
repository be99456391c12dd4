/*
 * Supplies the pieces for encrypted exchanges: a random alphanumeric key, RSA encryption of text
 * under the server key decoded from PUBLIC_KEY, and AES encryption and decryption of text under a
 * string key. Every ciphertext goes in and out as Base64, and decrypt reverses encrypt only when
 * both use the same key string. isValid checks the status code of a parsed answer.
 */
package cn.jiguang.jmlinksdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求加密：每个请求体用随机的 sessionKey 做 AES 加密，sessionKey 用服务器的 RSA 公钥加密。
 */
public class CryptoUtils {

    /**
     * The server's RSA public key (X.509, Base64). Its private half stays with the server.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9+rS4Pm2FaIav7NLbBGu3Db3yi7QaP/2Ksnp+j/yyADkes7s6IE2e6mc"
            + "g9ZJzS5dCy8lBUftcEtNj2LLl2pdua0DfHndYDWfyXH56McTe7PreyZ9YOqi0KzFitdjwyEKDFFGdxeo24A+dfSTlNsfRrzS21su"
            + "3beZXw6nw0R7CXIBnZ6xmjQhrN6AgxtD5pc8mpEJNm5vT8Na38sd+amgj3R7TnGdlq98A7b1xZrT1RxCkoTj/HfRcsrqMGkF67Lg"
            + "Nel5/xqT6H8/gh85JmWjLvfDueTqlhcscCd9dLra4MwtwtNueQ7PnamYYXpCiAZ2syeU+lgv0z+GUkK7FsMeiQIDAQAB";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A key that can't be decoded or parsed gives null instead of an exception, so a caller must
     * check for null before rsaEncrypt.
     */
    public static RSAPublicKey loadPublicKey() {
        try {
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each character is drawn from 62 ASCII letters and digits, so the key has exactly length
     * bytes in UTF-8; aes accepts it only when length is 16, 24 or 32.
     */
    public static String randomKey(int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public static String rsaEncrypt(String text, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With PKCS1 padding one call takes at most the key size in bytes less 11 bytes of UTF-8
        // text.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String encrypt(String text, String key) throws Exception {
        // NO_WRAP keeps the output on one line with no line breaks.
        return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) throws Exception {
        // DEFAULT decoding also accepts input that has line breaks in it.
        return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private static Cipher aes(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are the AES key as they are, so any non-ASCII character adds more
        // than one byte to its length.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    /**
     * A response is valid when it is there and its public code is 0.
     */
    public static boolean isValid(Object response) {
        if (response == null) {
            return false;
        }
        try {
            // Reads a public int field named code by reflection; a class without such a field, or
            // a code that is not an int, gives false.
            return response.getClass().getField("code").getInt(response) == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
