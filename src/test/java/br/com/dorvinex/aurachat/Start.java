/*
 * A test with no assertions that reports the app's start-up state on standard output, and passes
 * as long as launching and loading raise nothing.
 */
package br.com.dorvinex.aurachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

/**
 * The app's start, with Robolectric as its host: launches MainActivity from the manifest's
 * launcher intent, lets the page finish loading as the WebView reports it, and prints what the
 * app set up and sent to the page. Run it with the README's start command.
 */
public class Start extends AppTest {
    @Test
    public void start() {
        launch(launcher());
        System.out.println("Started: " + activity.getComponentName().flattenToShortString());
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge AuraNative: " + bridge.getClass().getName() + ", version " + bridge.getVersion());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
        // Clearing first keeps only the scripts that the finished page load sent, not those sent
        // during launch.
        sent.clear();
        finishPage();
        for (String script : sent) System.out.println("Sent to the page: " + script);
        // Visibility is read after finishPage, so it shows the state once the page has loaded.
        System.out.println("WebView visible: " + (webView.getVisibility() == android.view.View.VISIBLE));
    }
}
