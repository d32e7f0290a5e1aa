package device;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's biometric sensor behind the framework BiometricPrompt, which Robolectric
 * shows without handing back the CryptoObject. It keeps the prompt that is showing and, on a touch,
 * hands back the same CryptoObject that was passed in; a cancel or an error passes through as given.
 */
@Implements(BiometricPrompt.class)
public class Sensor {
    private static CryptoObject crypto;
    private static Executor executor;
    private static AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CryptoObject c, CancellationSignal s, Executor e, AuthenticationCallback cb) {
        // The cancellation signal is ignored and no prompt is drawn, so a prompt ends only through
        // touch or error. The framework prompt instead ends with an error callback once the signal
        // is cancelled.
        crypto = c;
        executor = e;
        callback = cb;
    }

    /** The sensor accepts the finger on the prompt that is showing. */
    public static void touch() {
        AuthenticationCallback cb = end();
        AuthenticationResult r = new AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> cb.onAuthenticationSucceeded(r));
    }

    /** The prompt that is showing ends with an error, e.g. BIOMETRIC_ERROR_USER_CANCELED. */
    public static void error(int code, String message) {
        AuthenticationCallback cb = end();
        executor.execute(() -> cb.onAuthenticationError(code, message));
    }

    private static AuthenticationCallback end() {
        if (callback == null) throw new IllegalStateException("no prompt is showing");
        AuthenticationCallback cb = callback;
        callback = null;
        return cb;
    }

    /** No prompt is showing. */
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
