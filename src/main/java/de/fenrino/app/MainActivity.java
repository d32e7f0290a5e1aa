package de.fenrino.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Hostet Capacitor: registriert das native Plugin, leitet die Zurück-Geste an die
 * Web-Schicht weiter und verwaltet die Safe-Area (Systemleisten, Cutout, Tastatur) selbst.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin must be registered before super.onCreate, which builds the bridge and its
        // plugin list.
        registerPlugin(FenriNoNative.class);
        super.onCreate(savedInstanceState);
        WebView web = getBridge().getWebView();

        // Zurück-Geste wird an die App geroutet (die entscheidet, ob sie schließt)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Does nothing if the page defines no handler; since this callback is always
                // enabled, Back never closes the activity by itself.
                web.evaluateJavascript("window.fenrinoBack && window.fenrinoBack()", null);
            }
        });

        // Dunkler Hintergrund hinter der WebView; die Safe-Area wird per Padding selbst verwaltet.
        View parent = (View) web.getParent();
        parent.setBackgroundColor(0xFF14161d);

        // One-element array so the lambda can keep the last reported keyboard state; it starts
        // false, so nothing is reported until the keyboard first opens.
        final boolean[] kbd = {false};
        ViewCompat.setOnApplyWindowInsetsListener(parent, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            boolean keyboard = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Leisten-Inset immer oben/seitlich; unten nur wenn keine Tastatur offen ist
            v.setPadding(bars.left, bars.top, bars.right, keyboard ? 0 : bars.bottom);

            // Nur bei Übergang melden (Flanke), nicht bei jedem Inset-Neudurchlauf
            if (keyboard != kbd[0]) {
                kbd[0] = keyboard;
                web.evaluateJavascript("window.fenrinoIme && window.fenrinoIme(" + keyboard + ")", null);
            }
            return insets;
        });
    }
}
