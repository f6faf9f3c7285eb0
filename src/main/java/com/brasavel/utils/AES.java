/*
 * Creating an instance reads the single key or makes it, and encrypt and decrypt then share that
 * key and one SecureRandom. Whatever encrypt returns, decrypt takes back. Both methods report
 * every failure as null instead of throwing.
 */
package com.brasavel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings kept on the phone (the stored user, encrypted preferences) with AES-CBC. The
 * key is made at random on first use and kept in the app's private preferences; each text gets
 * its own IV, stored in front of the cipher text, all in Base64.
 */
public class AES {

    private static final String PREFS = "aes_key";
    private static final String KEY = "key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One AES block; decrypt reads the IV back from the first 16 bytes.
     */
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public AES(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        byte[] raw;
        // On first use on this install, 16 random bytes, an AES-128 key, are stored. commit writes
        // synchronously, so the key is saved before anything is encrypted with it.
        if (stored == null) {
            raw = new byte[16];
            random.nextBytes(raw);
            prefs.edit().putString(KEY, Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    /**
     * Returns null for null, or when encryption fails.
     */
    public String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call means the same text encrypts differently each time, so
            // cipher texts cannot be compared for equality.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: 5 bytes of text pad to one 16-byte block, so out is 32 bytes and the Base64
            // text is 44 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for null, or for a text this key did not encrypt.
     */
    public String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // Only an IV with no cipher block would be left, and that cannot hold any text.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
