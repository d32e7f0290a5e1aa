/*
 * Runs each native job of the app in Robolectric and checks what it leaves on the page and on the
 * device. Every test gets a fresh Host. h.call posts a plugin call and returns the scripts the app
 * evaluated, answer unwraps the last of them as the Capacitor reply, and data or error take out
 * its success payload or its error message. Biometric calls such as bioEnroll and bioUnlock send
 * nothing at first. The test then ends the pending prompt with Sensor.touch or Sensor.error and
 * reads the reply through h.sent.
 */
package de.fenrino.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.core.view.WindowCompat;

import device.Host;
import device.Keystore;
import device.Sensor;

import java.security.KeyStore;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** Each job as its user reaches it: the page through the bridge's MessageHandler, the user through the activity. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Replaced before every test by Host.start, which empties the keystore, drops any prompt and
     * clears the recorded scripts, so no state carries over from one test to the next.
     */
    private Host h;
    /**
     * The WebView's parent, which the app pads for the system bars and paints with the bar colour.
     */
    private View parent;

    @Before
    public void start() {
        h = Host.start();
        parent = (View) h.web.getParent();
    }

    /** The bridge's answer, the last script sent to the page. */
    private static JSONObject answer(List<String> sent) throws Exception {
        // Throws IndexOutOfBoundsException when nothing was sent, so callers must only use it
        // after a call that replies at once or after a prompt has ended.
        String js = sent.get(sent.size() - 1);
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        // Takes the text from after the first '(' up to the last character, which is assumed to be
        // the closing ')'. For example, window.Capacitor.fromNative({"success":true}) becomes
        // {"success":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    private JSONObject data(String method, String options) throws Exception {
        // The reply must be immediate and successful, so this cannot be used for calls that wait
        // on a prompt.
        JSONObject a = answer(h.call(method, options));
        assertTrue(a.toString(), a.getBoolean("success"));
        return a.optJSONObject("data");
    }

    private static String error(List<String> sent) throws Exception {
        // Throws JSONException if the reply has no error object, so a successful reply fails the
        // test here.
        return answer(sent).getJSONObject("error").getString("message");
    }

    /** The sensor accepts the prompt; returns the secret that the call resolves with. */
    private String touch() throws Exception {
        // Sensor.touch throws IllegalStateException when no prompt is showing. h.sent then runs
        // the loopers so the success callback can resolve the call on the page.
        Sensor.touch();
        return answer(h.sent()).getJSONObject("data").getString("secret");
    }

    private String enroll() throws Exception {
        // An empty list proves the call is still pending behind the prompt, not answered.
        assertEquals(List.of(), h.call("bioEnroll", "{}"));
        return touch();
    }

    private int background() {
        // Throws ClassCastException if the parent's background was set as anything but a
        // ColorDrawable.
        return ((ColorDrawable) parent.getBackground()).getColor();
    }

    @Test
    public void startLoadsThePageOnDarkBackground() throws Exception {
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
                h.activity.getPackageManager().getActivityInfo(h.activity.getComponentName(), 0).getThemeResource());
        assertEquals("FenriNo", h.activity.getString(R.string.app_name));
        // The bridge must load its own app URL into the WebView at start.
        assertEquals(h.activity.getBridge().getAppUrl(), shadowOf(h.web).getLastLoadedUrl());
        assertEquals(0xFF14161d, background());
        // The plugin must be registered under the same id that Host.call sends as pluginId.
        assertNotNull(h.activity.getBridge().getPlugin("FenriNoNative"));
    }

    @Test
    public void backGoesToThePage() {
        // The page's handler is called only if it exists, and the activity stays open because Back
        // is left to the page.
        assertEquals(List.of("window.fenrinoBack && window.fenrinoBack()"), h.back());
        assertFalse(h.activity.isFinishing());
    }

    @Test
    public void insetsPadAndReportTheKeyboardOnChange() {
        // With the keyboard shown, only the status bar's 24 pads the top and the bottom stays 0.
        assertEquals(List.of("window.fenrinoIme && window.fenrinoIme(true)"), h.keyboard(true));
        assertArrayEquals(new int[] {0, 24, 0, 0}, padding());
        // Insets that repeat the last keyboard state send nothing, so the page hears only about
        // changes.
        assertEquals(List.of(), h.keyboard(true));
        assertEquals(List.of("window.fenrinoIme && window.fenrinoIme(false)"), h.keyboard(false));
        // With the keyboard hidden, the bottom pads by the navigation bar's 48.
        assertArrayEquals(new int[] {0, 24, 0, 48}, padding());
        assertEquals(List.of(), h.keyboard(false));
    }

    private int[] padding() {
        return new int[] {parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(), parent.getPaddingBottom()};
    }

    @Test
    public void vaultKeyIsSealedAndStable() throws Exception {
        String key = data("vaultKey", "{}").getString("key");
        // The key decodes to 32 bytes.
        assertEquals(32, Base64.decode(key, Base64.NO_WRAP).length);
        // A second call must give the same key rather than make a new one.
        assertEquals(key, data("vaultKey", "{}").getString("key"));
        String sealed = h.activity.getSharedPreferences("fenrino", Context.MODE_PRIVATE).getString("vaultKey", "");
        // Only a sealed form is stored, in two colon-separated parts, and it must not contain the
        // plain Base64 key.
        assertEquals(2, sealed.split(":").length);
        assertFalse(sealed.contains(key));
    }

    @Test
    public void vaultKeyRejectsOnceItsKeystoreEntryIsGone() throws Exception {
        // The first call makes and seals the key, so that deleting its keystore entry leaves a
        // stored value that can no longer be opened.
        data("vaultKey", "{}");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry("fenrino_vault");
        // The failure is passed to the page as an error whose message starts with "Keystore: ".
        assertTrue(error(h.call("vaultKey", "{}")).startsWith("Keystore: "));
    }

    @Test
    public void bioAvailableWithAndWithoutHardware() throws Exception {
        JSONObject o = data("bioAvailable", "{}");
        assertTrue(o.getBoolean("available"));
        // Before any enrolment the hardware is reported but nothing is enrolled.
        assertFalse(o.getBoolean("enrolled"));
        ((ShadowBiometricManager) Shadow.extract(h.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Once the biometric manager reports that it cannot authenticate, the job reports the
        // hardware as not available.
        assertFalse(data("bioAvailable", "{}").getBoolean("available"));
    }

    @Test
    public void bioEnrollGivesASecretOnTouchAndCancelledOnCancel() throws Exception {
        assertEquals(32, Base64.decode(enroll(), Base64.NO_WRAP).length);
        assertTrue(data("bioAvailable", "{}").getBoolean("enrolled"));
        h.call("bioEnroll", "{}");
        Sensor.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        // Cancelling a second enrolment rejects it with "cancelled".
        assertEquals("cancelled", error(h.sent()));
        // The cancelled enrolment also drops the one made before it, so nothing stays enrolled.
        assertFalse(data("bioAvailable", "{}").getBoolean("enrolled"));
    }

    @Test
    public void bioUnlockGivesTheEnrolledSecret() throws Exception {
        // Without an enrolment the call is rejected at once, with no prompt.
        assertEquals("not-enrolled", error(h.call("bioUnlock", "{}")));
        String secret = enroll();
        h.call("bioUnlock", "{}");
        // The unlocked secret must equal the one handed out at enrolment.
        assertEquals(secret, touch());
    }

    @Test
    public void bioUnlockIsInvalidatedByANewFingerprint() throws Exception {
        enroll();
        // Marks every key made with setInvalidatedByBiometricEnrollment(true) as invalid, so the
        // next Cipher.init on it throws KeyPermanentlyInvalidatedException.
        Keystore.enrollFingerprint();
        // The invalid key is reported at once as "invalidated", with no prompt shown.
        assertEquals("invalidated", error(h.call("bioUnlock", "{}")));
        // The invalidated enrolment is removed, so the page is asked to enrol again.
        assertFalse(data("bioAvailable", "{}").getBoolean("enrolled"));
    }

    @Test
    public void bioDisableDropsTheEnrolment() throws Exception {
        enroll();
        data("bioDisable", "{}");
        // After disabling, an unlock behaves as if no enrolment had ever been made.
        assertEquals("not-enrolled", error(h.call("bioUnlock", "{}")));
    }

    @Test
    public void infoNamesTheDeviceAndVersion() throws Exception {
        JSONObject o = data("info", "{}");
        // When the global device_name setting is unset, the device is named by manufacturer and
        // model, joined by one space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, o.getString("device"));
        assertEquals("1.0", o.getString("version"));
        // A device_name set by the user takes precedence over manufacturer and model.
        Settings.Global.putString(h.activity.getContentResolver(), "device_name", "Anna's phone");
        assertEquals("Anna's phone", data("info", "{}").getString("device"));
    }

    @Test
    public void multicastHoldsOneLockUntilOff() throws Exception {
        WifiManager wifi = (WifiManager) h.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        data("multicast", "{\"on\":true}");
        // Turning multicast on twice must not take a second lock.
        data("multicast", "{\"on\":true}");
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // A single off releases the lock entirely.
        data("multicast", "{\"on\":false}");
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void barsSetColourAndIcons() throws Exception {
        data("bars", "{\"color\":\"#ffffff\",\"light\":true}");
        // The second call's colour does not parse, yet it still succeeds. It changes neither the
        // colour nor the icons, so its light:false is not applied either.
        data("bars", "{\"color\":\"no colour\",\"light\":false}");
        assertEquals(0xFFFFFFFF, background());
        // The light status bar icons set by the first call remain.
        assertTrue(WindowCompat.getInsetsController(h.activity.getWindow(), parent).isAppearanceLightStatusBars());
    }

    @Test
    public void backgroundMovesTheTaskBack() throws Exception {
        data("background", "{}");
        // The task goes to the back and the activity stays alive, unlike a finish.
        assertTrue(shadowOf(h.activity).isTaskMovedToBack());
        assertFalse(h.activity.isFinishing());
    }

    @Test
    public void copyThenPaste() throws Exception {
        // An empty clipboard gives an empty string rather than an error.
        assertEquals("", data("paste", "{}").getString("text"));
        data("copy", "{\"text\":\"hi there\"}");
        ClipboardManager cm = (ClipboardManager) h.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text becomes the first item of the primary clip.
        assertEquals("hi there", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hi there", data("paste", "{}").getString("text"));
    }
}
