/*
 * Bridges the web layer to Android features it cannot reach itself: Keystore-sealed secrets,
 * biometric unlock, Wi-Fi multicast, bar styling, moving the task back and the clipboard. Sealed
 * values live in the private "fenrino" preferences as "base64(iv):base64(ciphertext)", under
 * "vaultKey" (sealed with a key that needs no authentication) and "bio" (sealed with an
 * authentication-bound key). The biometric methods build an AES/GCM cipher, hand it to prompt, and
 * do the actual encrypt or decrypt in a CipherUse callback once BiometricPrompt succeeds.
 * bioUnlock only works after bioEnroll has stored "bio". The multicast lock is the only state kept
 * across calls.
 */
package de.fenrino.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Nativer Host für alles, was die Web-Schicht nicht kann:
 *  - Vault-Schlüssel, im Android Keystore mit AES-256-GCM versiegelt
 *  - biometrisches Entsperren eines Geheimnisses über einen an die Authentifizierung
 *    gebundenen Keystore-Schlüssel
 *  - WLAN-Multicast-Lock, Geräteinfo, Systemleisten-Farbe und Zwischenablage
 */
@CapacitorPlugin(name = "FenriNoNative")
public class FenriNoNative extends Plugin {

    private static final String KS = "AndroidKeyStore";
    /**
     * Two separate aliases: the vault key can be used without a prompt, while the bio key requires
     * a biometric authentication for each use.
     */
    private static final String VAULT_ALIAS = "fenrino_vault";
    private static final String BIO_ALIAS = "fenrino_bio";

    /**
     * Null means no lock is held; multicast() creates one only while this is null, so repeated
     * "on" calls do not stack locks.
     */
    private WifiManager.MulticastLock multicastLock;

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("fenrino", Context.MODE_PRIVATE);
    }

    /**
     * NO_WRAP keeps the output on one line, and the Base64 alphabet has no ':', so joining IV and
     * ciphertext with ':' splits back into exactly two parts.
     */
    private static String b64(byte[] v) { return Base64.encodeToString(v, Base64.NO_WRAP); }
    private static byte[] unb64(String v) { return Base64.decode(v, Base64.NO_WRAP); }

    /**
     * Returns the existing key for the alias unchanged, so userAuth only takes effect when the key
     * is first generated; bioEnroll deletes the alias first for that reason.
     */
    private SecretKey keystoreKey(String alias, boolean userAuth) throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        if (ks.containsAlias(alias)) return (SecretKey) ks.getKey(alias, null);
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS);
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        if (userAuth) {
            b.setUserAuthenticationRequired(true)
             // neuer Fingerabdruck invalidiert den Schlüssel
             .setInvalidatedByBiometricEnrollment(true);
            // Timeout 0 means the key is usable only inside an operation authorized through a
            // CryptoObject, and only by strong biometrics; older versions keep the builder's
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            }
        }
        kg.init(b.build());
        return kg.generateKey();
    }

    private static void deleteKey(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance(KS);
            ks.load(null);
            ks.deleteEntry(alias);
        } catch (Exception ignored) { /* nicht vorhanden */ }
    }

    // ── Vault-Masterschlüssel: 32 Zufallsbytes, im Keystore versiegelt ──

    @PluginMethod
    public void vaultKey(PluginCall call) {
        try {
            SecretKey ek = keystoreKey(VAULT_ALIAS, false);
            String sealed = prefs().getString("vaultKey", null);
            byte[] key;
            // First call: generate and persist a random key. Later calls decrypt the same one. A
            // 32-byte key plus the 16-byte GCM tag gives 48 ciphertext bytes, stored as 64 Base64
            // characters.
            if (sealed == null) {
                key = new byte[32];
                new SecureRandom().nextBytes(key);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed; the cipher generates one, and it must be saved alongside the
                // ciphertext because decryption needs it.
                c.init(Cipher.ENCRYPT_MODE, ek);
                prefs().edit()
                        .putString("vaultKey", b64(c.getIV()) + ":" + b64(c.doFinal(key)))
                        .apply();
            } else {
                String[] p = sealed.split(":");
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // Tag length 128 bits matches the default used when sealing; a changed IV or
                // ciphertext makes doFinal throw, ending in the reject below.
                c.init(Cipher.DECRYPT_MODE, ek, new GCMParameterSpec(128, unb64(p[0])));
                key = c.doFinal(unb64(p[1]));
            }
            JSObject o = new JSObject();
            o.put("key", b64(key));
            call.resolve(o);
        } catch (Exception e) {
            // Any failure, including a stored entry that no longer decrypts, rejects with the
            // "Keystore: " prefix and leaves the stored entry untouched.
            call.reject("Keystore: " + e.getMessage());
        }
    }

    // ── Biometrisches Entsperren ────────────────────────────────────────

    private interface CipherUse { void run(Cipher c) throws Exception; }

    /**
     * "available" reports whether strong biometrics can be used now; "enrolled" only reports
     * whether a sealed secret exists in preferences, not whether its key is still valid.
     */
    @PluginMethod
    public void bioAvailable(PluginCall call) {
        int st = BiometricManager.from(getContext()).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG);
        JSObject o = new JSObject();
        o.put("available", st == BiometricManager.BIOMETRIC_SUCCESS);
        o.put("enrolled", prefs().getString("bio", null) != null);
        call.resolve(o);
    }

    /** Zufälliges Geheimnis per biometrischer Freigabe im Keystore versiegeln. */
    @PluginMethod
    public void bioEnroll(PluginCall call) {
        try {
            // Deleting first forces a new key bound to the biometrics enrolled now; otherwise
            // keystoreKey would return the old one. The old sealed secret goes with its key.
            prefs().edit().remove("bio").apply();
            deleteKey(BIO_ALIAS); // neu anlegen -> frisch gebunden an aktuelle Fingerabdrücke
            SecretKey ek = keystoreKey(BIO_ALIAS, true);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Initialising works before authentication; doFinal on this cipher is only allowed
            // after the prompt succeeds with it as CryptoObject.
            c.init(Cipher.ENCRYPT_MODE, ek);
            // The secret is generated only on success, so a cancelled enrollment leaves no "bio"
            // entry; the previous entry and key are already gone at this point.
            prompt(call, c, call.getString("title", "FenriNo"), call.getString("cancel", "Cancel"),
                    (Cipher cipher) -> {
                        byte[] secret = new byte[32];
                        new SecureRandom().nextBytes(secret);
                        byte[] ct = cipher.doFinal(secret);
                        prefs().edit()
                                .putString("bio", b64(cipher.getIV()) + ":" + b64(ct))
                                .apply();
                        JSObject o = new JSObject();
                        o.put("secret", b64(secret));
                        // The plain secret leaves native code only here and in bioUnlock.
                        call.resolve(o);
                    });
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Geheimnis per biometrischer Freigabe aus dem Keystore lösen. */
    @PluginMethod
    public void bioUnlock(PluginCall call) {
        String sealed = prefs().getString("bio", null);
        // Distinct rejection code for "never enrolled", checked before touching the Keystore.
        if (sealed == null) { call.reject("not-enrolled"); return; }
        try {
            // p is captured by the callback, which needs the ciphertext part after authentication.
            String[] p = sealed.split(":");
            SecretKey ek = keystoreKey(BIO_ALIAS, true);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Decrypt-mode init throws KeyPermanentlyInvalidatedException once biometric
            // enrollment has changed, because the key was created with
            // setInvalidatedByBiometricEnrollment.
            c.init(Cipher.DECRYPT_MODE, ek, new GCMParameterSpec(128, unb64(p[0])));
            prompt(call, c, call.getString("title", "FenriNo"), call.getString("cancel", "Cancel"),
                    (Cipher cipher) -> {
                        JSObject o = new JSObject();
                        o.put("secret", b64(cipher.doFinal(unb64(p[1]))));
                        call.resolve(o);
                    });
        } catch (KeyPermanentlyInvalidatedException e) {
            // Fingerabdruck geändert -> Versiegelung ungültig; Status an die Web-Schicht melden
            prefs().edit().remove("bio").apply();
            deleteKey(BIO_ALIAS);
            // Both the entry and the key are removed, so a later bioAvailable reports
            // enrolled=false and bioUnlock rejects with "not-enrolled".
            call.reject("invalidated");
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Works even when nothing is enrolled, since deleteKey ignores a missing alias.
     */
    @PluginMethod
    public void bioDisable(PluginCall call) {
        prefs().edit().remove("bio").apply();
        deleteKey(BIO_ALIAS);
        call.resolve();
    }

    /**
     * The call is settled from the callback: use resolves it on success, or it is rejected on
     * error. Failed single attempts are not handled, so the prompt stays open for retries.
     */
    private void prompt(PluginCall call, Cipher cipher, String title, String cancel, CipherUse use) {
        FragmentActivity act = getActivity();
        act.runOnUiThread(() -> {
            BiometricPrompt bp = new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            // The CryptoObject returns the cipher passed in, now authorized.
                            // Exceptions from doFinal, such as a GCM tag mismatch, reject the
                            // call.
                            try { use.run(r.getCryptoObject().getCipher()); }
                            catch (Exception e) { call.reject(e.getMessage()); }
                        }
                        @Override public void onAuthenticationError(int code, CharSequence err) {
                            // Abbruch durch den Nutzer wird als "cancelled" gemeldet
                            boolean user = code == BiometricPrompt.ERROR_USER_CANCELED
                                    || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
                            // Other errors forward the platform's message text.
                            call.reject(user ? "cancelled" : err.toString());
                        }
                    });
            // With only biometric authenticators allowed, BiometricPrompt requires negative button
            // text, which also provides the cancel path.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setNegativeButtonText(cancel)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();
            // CryptoObject bindet die Authentifizierung an genau diese Cipher-Operation
            bp.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
        });
    }

    // ── Geräteinfo ──────────────────────────────────────────────────────

    @PluginMethod
    public void info(PluginCall call) {
        String name = null;
        try {
            // The "device_name" setting can be missing or unreadable; then the fallback joins
            // manufacturer and model, e.g. "Google Pixel 7".
            name = Settings.Global.getString(getContext().getContentResolver(), "device_name");
        } catch (Exception ignored) { }
        if (name == null || name.isEmpty()) name = Build.MANUFACTURER + " " + Build.MODEL;
        JSObject o = new JSObject();
        o.put("device", name);
        // BCP 47 tag, e.g. "de-DE".
        o.put("locale", Locale.getDefault().toLanguageTag());
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            o.put("version", pi.versionName);
        } catch (Exception e) { o.put("version", "0.0.0"); }
        call.resolve(o);
    }

    // ── WLAN-Multicast-Lock ─────────────────────────────────────────────

    @PluginMethod
    public void multicast(PluginCall call) {
        // Boolean.TRUE.equals treats a null result as false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Sequence on, on, off: the first call acquires, the second changes nothing, and off
        // releases and clears the field. Because the lock is not reference-counted, one release
        // frees it.
        if (on && multicastLock == null && wm != null) {
            multicastLock = wm.createMulticastLock("fenrino-sync");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } else if (!on && multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        call.resolve();
    }

    // ── Farbe und Helligkeit der Systemleisten anpassen ──────────────────

    @PluginMethod
    public void bars(PluginCall call) {
        // light=true asks for dark icons suited to a light bar background.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        String color = call.getString("color", "#14161d");
        getActivity().runOnUiThread(() -> {
            try {
                View parent = (View) getBridge().getWebView().getParent();
                // parseColor throws on strings it cannot parse; the catch below swallows it, so a
                // bad color is silently ignored.
                parent.setBackgroundColor(Color.parseColor(color));
                WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getActivity().getWindow(), parent);
                wic.setAppearanceLightStatusBars(light);
                wic.setAppearanceLightNavigationBars(light);
            } catch (Exception ignored) { }
        });
        // Resolves right away, before the UI-thread work has run, so the caller never sees styling
        // errors.
        call.resolve();
    }

    // ── App in den Hintergrund ──────────────────────────────────────────

    @PluginMethod
    public void background(PluginCall call) {
        // moveTaskToBack(true) moves the whole task back, whether or not this activity is the
        // root.
        getActivity().runOnUiThread(() -> getActivity().moveTaskToBack(true));
        call.resolve();
    }

    // ── Zwischenablage: Text kopieren / einfügen ohne Browser-API ────────

    @PluginMethod
    public void copy(PluginCall call) {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing "text" copies an empty string.
        cm.setPrimaryClip(ClipData.newPlainText("FenriNo", call.getString("text", "")));
        call.resolve();
    }

    @PluginMethod
    public void paste(PluginCall call) {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String txt = "";
        // Guards against an absent or empty clip; the result is "" in those cases.
        if (cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            // coerceToText also turns URI or intent items into text.
            CharSequence cs = cm.getPrimaryClip().getItemAt(0).coerceToText(getContext());
            if (cs != null) txt = cs.toString();
        }
        JSObject o = new JSObject();
        o.put("text", txt);
        call.resolve(o);
    }
}
