package com.valnera.gxp.mobile.gxpxplorer.androidsdk.util;

import android.content.Context;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of a helper class to encrypt data using the device's key store.
 */
public class DataSecurityHelper {

    private static final String TAG = "DataSecurityHelper";
    private static final String ALIAS_IDENTIFIER = "ALIAS_ID";
    private static DataSecurityHelper mInstance;
    /**
     * This field is static and shared. Every constructor call overwrites it, including the context
     * used by the singleton.
     */
    private static Context mApplicationContext;

    /**
     * Constructor.
     * @param context An instance of the application context.
     */
    public DataSecurityHelper(Context context) {
        mApplicationContext = context;
    }

    /**
     * Get the singleton for this class.
     *
     * @param context An instance of the application context.
     * @return this a singleton instance.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public synchronized static DataSecurityHelper getInstance(Context context) {
        // Only the first caller's context creates the instance; later calls return it unchanged.
        // Synchronized so that concurrent first calls build a single instance.
        if (mInstance == null) {
            mInstance = new DataSecurityHelper(context);
        }
        return mInstance;
    }

    /**
     * Generate a KeyPair unique to this application.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public void createKeyPair() {
        //Create new key if needed
        try {
            // The fixed alias ties this key pair to encrypt and decrypt below. Errors during
            // creation are only logged, not rethrown.
            KeyStoreHelper.createKeys(mApplicationContext, ALIAS_IDENTIFIER);
        } catch (NoSuchProviderException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Encrypt the supplied text based on this application's KeyPair.
     * @param textToEncrypt String to encrypt.
     * @return The encrypted String.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public String encrypt(String textToEncrypt) {
        String encryptedText = null;

        // Null input returns null without touching the key store.
        if (textToEncrypt != null) {
            encryptedText = KeyStoreHelper.encrypt(ALIAS_IDENTIFIER, textToEncrypt);
        }

        return encryptedText;
    }

    /**
     * Decrypt the supplied text based on this application's KeyPair.
     * @param textToDecrypt String to decrypt.
     * @return The decrypted String.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public String decrypt(String textToDecrypt) {
        String decryptedText = null;

        // Null input returns null without touching the key store.
        if (textToDecrypt != null) {
            decryptedText = KeyStoreHelper.decrypt(ALIAS_IDENTIFIER, textToDecrypt);
        }

        return decryptedText;
    }

}
