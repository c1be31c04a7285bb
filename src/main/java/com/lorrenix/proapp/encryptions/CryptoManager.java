package com.lorrenix.proapp.encryptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lorrenix.proapp.ProApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * AES/CBC with a random key per alias, made on first use and kept in a private prefs file, and an
 * IV derived from the alias. The same input always gives the same output, which EncryptedPrefs
 * needs to find encrypted keys again.
 */
public class CryptoManager {

    private static final String KEYS_FILE = "com.lorrenix.proapp_keys";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final CryptoManager instance = new CryptoManager();

    public static CryptoManager getInstance() {
        return instance;
    }

    public String encryptText(String alias, String clearText) {
        try {
            byte[] bytes = getCipher(Cipher.ENCRYPT_MODE, alias).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the text can't be decrypted.
     */
    public String decryptText(String alias, String encryptedText) {
        try {
            byte[] bytes = getCipher(Cipher.DECRYPT_MODE, alias).doFinal(Base64.decode(encryptedText, Base64.NO_WRAP));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    private synchronized Cipher getCipher(int mode, String alias) throws Exception {
        SharedPreferences keys = ProApp.getContext().getSharedPreferences(KEYS_FILE, Context.MODE_PRIVATE);
        String key = keys.getString(alias, null);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            keys.edit().putString(alias, key).commit();
        }
        byte[] iv = new byte[16];
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(alias.getBytes(StandardCharsets.UTF_8)), 0, iv, 0, 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
