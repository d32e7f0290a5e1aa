package device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone's Android keystore ("AndroidKeyStore"), which Robolectric lacks: a JCA provider
 * with what the app calls. An in-memory KeyStore, an AES KeyGenerator that takes a KeyGenParameterSpec
 * and makes a real random key of its size, and AES/GCM/NoPadding for its own keys, which hands the
 * crypto to the JDK. Keys made with setInvalidatedByBiometricEnrollment(true) go invalid once
 * {@link #enrollFingerprint()} is called: Cipher.init then throws KeyPermanentlyInvalidatedException.
 */
public final class Keystore extends Provider {
    private static final Map<String, Sealed> keys = new HashMap<>();

    private Keystore() {
        super("AndroidKeyStore", "1.0", "Android keystore stand-in");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
            @Override public Object newInstance(Object p) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", "Generator", null, null) {
            @Override public Object newInstance(Object p) { return new Generator(); }
        });
        putService(new Service(this, "Cipher", "AES/GCM/NoPadding", "Gcm", null, null) {
            @Override public Object newInstance(Object p) { return new Gcm(); }
            @Override public boolean supportsParameter(Object key) { return key instanceof Sealed; }
        });
    }

    /** Installs an empty keystore on the device, ahead of the JDK's and Robolectric's providers. */
    public static void install() {
        keys.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new Keystore(), 1);
    }

    /** A new fingerprint is enrolled on the device. */
    public static void enrollFingerprint() {
        for (Sealed k : keys.values()) k.invalid |= k.bio;
    }

    /** A key that never leaves the keystore: it has no encoded form. */
    private static final class Sealed implements SecretKey {
        final SecretKeySpec raw;
        final boolean bio;
        boolean invalid;

        Sealed(byte[] bytes, boolean bio) { raw = new SecretKeySpec(bytes, "AES"); this.bio = bio; }
        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    private static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        /**
         * A spec of any other type fails here with ClassCastException, whereas the Android
         * keystore rejects it with InvalidAlgorithmParameterException.
         */
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(b);
            // Only the key size, the alias and the enrolment flag are read. Purposes, block modes
            // and user-authentication requirements are ignored, so the key works without any
            // prompt, unlike the Android keystore, which refuses to use an auth-bound key before
            // the user authenticates.
            Sealed k = new Sealed(b, spec.isInvalidatedByBiometricEnrollment());
            keys.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] pw) { return keys.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        /**
         * The arguments are ignored and entries live only in memory until install clears them,
         * whereas the Android keystore keeps them on the device.
         */
        @Override public void engineLoad(InputStream in, char[] pw) { }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing a key throws here, unlike the Android keystore, which accepts a key given with
         * KeyProtection.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }

    private static final class Gcm extends CipherSpi {
        private final Cipher jdk;

        Gcm() {
            try { jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE"); }
            catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
        }

        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec p, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            Sealed k = (Sealed) key;
            if (k.invalid) throw new KeyPermanentlyInvalidatedException();
            // A caller-given IV goes to the JDK cipher even when encrypting, which the Android
            // keystore refuses unless randomized encryption is turned off.
            jdk.init(mode, k.raw, p, r);
        }
        @Override protected void engineInit(int mode, Key key, SecureRandom r) throws InvalidKeyException {
            try { engineInit(mode, key, (AlgorithmParameterSpec) null, r); }
            catch (InvalidAlgorithmParameterException e) { throw new InvalidKeyException(e); }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters p, SecureRandom r) {
            throw new UnsupportedOperationException();
        }
        @Override protected byte[] engineGetIV() { return jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int n) { return jdk.getOutputSize(n); }
        @Override protected void engineSetMode(String m) { }
        @Override protected void engineSetPadding(String p) { }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return jdk.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int o) throws ShortBufferException {
            return jdk.update(in, off, len, out, o);
        }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(in, off, len);
        }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int o)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(in, off, len, out, o);
        }
    }
}
