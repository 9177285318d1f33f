/*
 * Hosts the Capacitor web UI, registers the TV player plugin, lets the window draw into display
 * cutouts, and shows or hides the system bars by orientation. Bar state is applied at creation, on
 * each configuration change and whenever the window regains focus. Before each key event is
 * dispatched, focus is pulled back to the WebView. Leaving the app and picture-in-picture changes
 * are passed on to static hooks on TvPlayerPlugin.
 */
package com.elmelin.app;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor web UI and registers the native TV playback plugin.
 *
 *  - dispatchKeyEvent keeps key focus on the WebView.
 *  - System bars are hidden in landscape (WindowInsetsController) and shown
 *    again in portrait.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor builds the bridge inside super.onCreate from the plugins registered so far, so
        // the plugin must be registered before that call.
        registerPlugin(TvPlayerPlugin.class);
        super.onCreate(savedInstanceState);

        // Let the window extend into display cutout areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // From API 30 the window may always draw into the cutout; on API 28 and 29 it may draw
            // only into cutouts on the short edges.
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Uses the current configuration because onConfigurationChanged does not fire for the
        // starting orientation.
        applyBars(getResources().getConfiguration());
    }

    /** Hide status+nav while in landscape; restore them in portrait. */
    private void applyBars(Configuration cfg) {
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // If no insets controller is returned, the bars are left unchanged.
        if (c == null) return;
        boolean landscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            // While the bars are hidden, a swipe from a screen edge shows them for a short time,
            // and they then hide again.
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            c.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyBars(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus re-applies the bars; losing focus changes nothing.
        if (hasFocus) applyBars(getResources().getConfiguration());
    }

    /**
     * Keep the WebView focused so key events reach the web UI.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The refocus step is skipped when the bridge field is not set, but the event is still
        // dispatched.
        if (bridge != null) {
            WebView wv = bridge.getWebView();
            // Focus moves only when the WebView has lost it, and this happens before super
            // dispatches the event, so the event goes to the WebView.
            if (wv != null && !wv.hasFocus()) {
                wv.setFocusable(true);
                wv.setFocusableInTouchMode(true);
                wv.requestFocus();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves the activity, for example with Home; the plugin decides
        // whether to enter picture-in-picture.
        TvPlayerPlugin.enterPipIfPlaying(this);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig);
        TvPlayerPlugin.onPipChanged(isInPiP);
    }
}
