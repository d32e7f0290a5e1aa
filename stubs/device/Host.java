package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.MessageHandler;

import de.fenrino.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's and the page's part, for the start ({@link #main}) and the tests: starts MainActivity in
 * Robolectric on the stand-in device, posts page calls through the bridge's MessageHandler as the page's
 * JS bridge does, and gives Back, window insets and the sensor as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    public MainActivity activity;
    public WebView web;
    private int seen;
    private int callbackId;

    /** The device's WebView, which also keeps every script that the app evaluates in it. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Every script is recorded in order before the Robolectric shadow takes it. Nothing
            // here runs the script, unlike a device WebView.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Boots the device with an empty keystore and no prompt, and starts the app as its launcher does. */
    public static Host start() {
        Keystore.install();
        Sensor.reset();
        Web.scripts.clear();
        // A fixed WebView package and version are reported, so the app sees these rather than a
        // package installed on a device.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Host h = new Host();
        h.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        h.web = h.activity.getBridge().getWebView();
        return h;
    }

    /** Posts a message as the page does; returns what the app sent to the page. */
    public List<String> post(String json) {
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(json);
        return sent();
    }

    /** Calls a method of the app's plugin with options given as JSON. */
    public List<String> call(String method, String options) {
        return post("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"FenriNoNative\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
    }

    /** The system Back gesture. */
    public List<String> back() {
        activity.onBackPressed();
        return sent();
    }

    /** Window insets with non-zero system bars, with or without the keyboard. */
    public List<String> keyboard(boolean shown) {
        // The sizes are fixed: 24 for the status bar, 48 for the navigation bar and 300 for a
        // shown keyboard, whereas a device reports its own sizes.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, shown ? 300 : 0))
                .setVisible(WindowInsetsCompat.Type.ime(), shown)
                .build();
        ViewCompat.dispatchApplyWindowInsets((View) web.getParent(), insets);
        return sent();
    }

    /** Lets the app's threads run until idle; returns the scripts evaluated since the last call. */
    public List<String> sent() {
        for (int i = 0; i < 5; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
        List<String> out = new ArrayList<>(Web.scripts.subList(seen, Web.scripts.size()));
        seen = Web.scripts.size();
        return out;
    }

    /** One line of what a person sees on the device. */
    public String screen() {
        View parent = (View) web.getParent();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return String.format("padding %d,%d,%d,%d; background #%06x; %s bar icons; multicast lock %s; task %s; finishing %b",
                parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(), parent.getPaddingBottom(),
                ((ColorDrawable) parent.getBackground()).getColor() & 0xffffff,
                WindowCompat.getInsetsController(activity.getWindow(), parent).isAppearanceLightStatusBars() ? "dark" : "light",
                shadowOf(wifi).getActiveLockCount() > 0 ? "held" : "released",
                shadowOf(activity).isTaskMovedToBack() ? "in the back" : "in front", activity.isFinishing());
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Host.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host h = start();
        h.sent().forEach(System.out::println);
        System.out.println(h.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                List<String> sent = switch (line) {
                    case "back" -> h.back();
                    case "keyboard on", "keyboard off" -> h.keyboard(line.endsWith("on"));
                    case "touch" -> { Sensor.touch(); yield h.sent(); }
                    case "cancel" -> { Sensor.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"); yield h.sent(); }
                    case "fingerprint" -> { Keystore.enrollFingerprint(); yield h.sent(); }
                    default -> h.post(line);
                };
                sent.forEach(System.out::println);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.println(h.screen());
        }
    }
}
