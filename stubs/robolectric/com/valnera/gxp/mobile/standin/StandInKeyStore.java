/*
 * Stand-in for the device's Android key store under Robolectric: an "AndroidKeyStore" JCA provider
 * (KeyStore, and KeyPairGenerator/KeyGenerator taking a KeyGenParameterSpec) backed by an
 * in-memory software key store. The keys are ordinary software keys, so the platform's Cipher
 * implementations use them.
 */
package com.valnera.gxp.mobile.standin;

import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * {@link #install()} puts the provider in place where the host is set up: {@link Plugin} does it,
 * with an empty key store, before each Robolectric test's application starts, and the tests'
 * setup and the start runner may call it again (it keeps a key store already in place).
 */
public final class StandInKeyStore extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private final Map<String, KeyStore.Entry> mEntries = Collections.synchronizedMap(new LinkedHashMap<>());

    private StandInKeyStore() {
        super(NAME, "1.0", "Stand-in for the device's Android key store");
        service("KeyStore", NAME, Store::new);
        service("KeyPairGenerator", "RSA", () -> new PairGenerator("RSA"));
        service("KeyPairGenerator", "EC", () -> new PairGenerator("EC"));
        service("KeyGenerator", "AES", () -> new SecretGenerator("AES"));
        service("KeyGenerator", "HmacSHA256", () -> new SecretGenerator("HmacSHA256"));
    }

    /** Installs the provider unless this class's one is in place already. */
    public static synchronized void install() {
        if (!(Security.getProvider(NAME) instanceof StandInKeyStore)) {
            Security.removeProvider(NAME);
            Security.addProvider(new StandInKeyStore());
        }
    }

    /** Runs in each Robolectric test's set-up, before the application: a fresh, empty key store. */
    public static final class Plugin implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            Security.removeProvider(NAME);
            install();
        }
    }

    private void service(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, StandInKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return spi.get();
            }
        });
    }

    /** The platform's own generator of an algorithm (any provider but this one). */
    private Provider platform(String type, String algorithm) {
        for (Provider provider : Security.getProviders(type + "." + algorithm)) {
            if (provider != this) {
                return provider;
            }
        }
        throw new IllegalStateException("no " + type + " for " + algorithm);
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
        }
        return (KeyGenParameterSpec) params;
    }

    private final class PairGenerator extends KeyPairGeneratorSpi {
        private final String mAlgorithm;
        private KeyGenParameterSpec mSpec;

        PairGenerator(String algorithm) {
            mAlgorithm = algorithm;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("a KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            mSpec = spec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Only the alias, key size and algorithm parameters are taken from the spec, and
                // its purposes, digests, paddings, validity and user-authentication rules are
                // ignored. The key therefore serves any operation, whereas the Android key store
                // refuses uses the spec does not authorise.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(mAlgorithm, platform("KeyPairGenerator", mAlgorithm));
                if (mSpec.getAlgorithmParameterSpec() != null) {
                    generator.initialize(mSpec.getAlgorithmParameterSpec());
                } else if (mSpec.getKeySize() > 0) {
                    generator.initialize(mSpec.getKeySize());
                }
                KeyPair pair = generator.generateKeyPair();
                mEntries.put(mSpec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] {new SelfCertificate(pair.getPublic())}));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final class SecretGenerator extends KeyGeneratorSpi {
        private final String mAlgorithm;
        private KeyGenParameterSpec mSpec;

        SecretGenerator(String algorithm) {
            mAlgorithm = algorithm;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            mSpec = spec(params);
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // As with key pairs, only the alias and key size are taken from the spec. The
                // result is an ordinary software key whose material can be read out, unlike an
                // Android key store secret key, whose getEncoded gives null.
                KeyGenerator generator = KeyGenerator.getInstance(mAlgorithm, platform("KeyGenerator", mAlgorithm));
                if (mSpec.getKeySize() > 0) {
                    generator.init(mSpec.getKeySize());
                }
                SecretKey key = generator.generateKey();
                mEntries.put(mSpec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stands in for the self-signed certificate the key store keeps with a key pair. */
    private static final class SelfCertificate extends Certificate {
        private final PublicKey mPublicKey;

        SelfCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }

        @Override
        public byte[] getEncoded() {
            return mPublicKey.getEncoded();
        }

        /**
         * Accepts any key and checks nothing, unlike a real self-signed X.509 certificate, whose
         * verify checks its signature; getEncoded above gives the public key's encoding, not a
         * certificate's.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "stand-in certificate for " + mPublicKey.getAlgorithm() + " key";
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return mEntries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = mEntries.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey()
                    : entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = mEntries.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = mEntries.get(alias);
            return entry instanceof KeyStore.TrustedCertificateEntry ? ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate()
                    : entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificate() : null;
        }

        /**
         * Null for every alias in this stub, where the Android key store gives the date the entry
         * was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            mEntries.put(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain)
                    : new KeyStore.SecretKeyEntry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("the Android key store takes no encoded keys");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            mEntries.put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            mEntries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(mEntries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return mEntries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return mEntries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return mEntries.get(alias) instanceof KeyStore.PrivateKeyEntry || mEntries.get(alias) instanceof KeyStore.SecretKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return mEntries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        /**
         * Always null here, where the Android key store gives the alias of an entry holding the
         * certificate.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android key store is not stored to a stream");
        }

        /**
         * Ignores the stream and password, where the Android key store throws when either is
         * given.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
