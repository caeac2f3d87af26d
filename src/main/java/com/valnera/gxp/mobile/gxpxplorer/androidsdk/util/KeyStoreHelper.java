package com.valnera.gxp.mobile.gxpxplorer.androidsdk.util;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

/**
 * Encrypts and decrypts text with an RSA key pair held in the device's key store.
 */
public class KeyStoreHelper {

    private static final String LOG_TAG = KeyStoreHelper.class.getSimpleName();

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Creates the key pair of the alias unless the key store already holds it, so it can run at
     * every start.
     *
     * @param context the application context
     * @param alias   the key alias
     */
    public static void createKeys(Context context, String alias)
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        try {
            if (getKeyStore().containsAlias(alias)) {
                return;
            }
        } catch (KeyStoreException | IOException | CertificateException e) {
            Log.e(LOG_TAG, e.toString());
            return;
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        generator.generateKeyPair();
    }

    /**
     * Encrypts the text with the public key of the alias.
     *
     * @param alias the key alias
     * @param text  the text to encrypt
     * @return the Base64 cipher text, or null on failure
     */
    public static String encrypt(String alias, String text) {
        String encrypted = null;
        try {
            PublicKey publicKey = getKeyStore().getCertificate(alias).getPublicKey();
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] bytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            encrypted = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return encrypted;
    }

    /**
     * Decrypts text made by encrypt with the private key of the alias.
     *
     * @param alias the key alias
     * @param text  the Base64 cipher text
     * @return the plain text, or null on failure
     */
    public static String decrypt(String alias, String text) {
        String decrypted = null;
        try {
            PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, null);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] bytes = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
            decrypted = new String(bytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return decrypted;
    }

    private static KeyStore getKeyStore()
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }
}
