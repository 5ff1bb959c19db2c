/*
 * Base for the Robolectric tests. launch builds MainActivity with a given intent and finds its
 * WebView and the bridge registered as AuraNative, while the shadowed evaluateJavascript logs
 * every script into the shared sent list. Helpers drive the page's callbacks (page finished, file
 * chooser), grant permissions and drain the main looper. sentWith reads and clears the log, so
 * each check sees only the scripts sent after the previous one. Call launch before any helper that
 * uses the WebView.
 */
package br.com.dorvinex.aurachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches MainActivity as Android does and records every script it sends to the page. Bitmaps
 * are decoded for real (native graphics), as photos are on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * This list is static because Robolectric creates the shadow, which has no reference to the
     * running test. launch and sentWith clear it.
     */
    static final List<String> sent = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    MainActivity.NativeBridge bridge;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sent.add(script);
            // Calling super keeps the shadow's normal handling after the script is logged.
            super.evaluateJavascript(script, callback);
        }
    }

    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    MainActivity launch(Intent intent) {
        // The log is cleared first so scripts from an earlier launch in the same test don't mix
        // in.
        sent.clear();
        // setup runs create, start, resume and visible, so the activity has already asked the
        // WebView to load its page when it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is taken as the first child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("AuraNative");
        return activity;
    }

    /** Finishes loading the page that the activity loaded, as the WebView reports it. */
    void finishPage() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Scripts posted to the main looper during the callback are logged only after this idle.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the page's file chooser as the WebView does; the callback keeps what comes back. */
    void openChooser(boolean capture, String type, List<Uri[]> received) {
        // received::add is the value callback, so each answer from the chooser, null included,
        // becomes one entry.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        });
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The scripts sent since the last call that contain the given text. */
    List<String> sentWith(String text) {
        // Idling first logs any scripts still queued on the main looper.
        idle();
        List<String> found = new ArrayList<>();
        for (String script : sent) if (script.contains(text)) found.add(script);
        // Clearing the log means the next call sees only newer scripts.
        sent.clear();
        return found;
    }
}
