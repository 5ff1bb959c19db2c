/*
 * Exercises MainActivity through its WebView and bridge. It checks the settings and notification
 * channels set up on launch and which navigations stay in the WebView. It checks the scripts sent
 * once the page finishes: lock request, support payload, push target and push token, in that
 * order. It also covers how new intents, background transitions, file chooser results, geolocation
 * prompts and permission results reach the page, and the back key. A PIN set through the bridge
 * persists across launches and keeps the WebView hidden until the finished page has been asked to
 * lock. Each test starts with launch so the helpers have a WebView and bridge.
 */
package br.com.dorvinex.aurachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MainActivityTest extends AppTest {
    @Test
    public void launchSetsUpTheShellAndHidesItWhileLocked() {
        launch(launcher());
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Pages loaded from file URLs may not reach other file or remote origins through scripts.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("aurachat_messages"));
        // Both channels exist right after launch, before any push arrives.
        assertNotNull(manager.getNotificationChannel("aurachat_calls"));
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The PIN outlives the activity: a fresh launch starts with the WebView hidden.
        assertTrue(bridge.setAppPin("1234"));
        launch(launcher());
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    private boolean overrides(String url) {
        // A main-frame GET with a user gesture, the most ordinary link click, so the outcome
        // depends on the URL alone.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void navigationKeepsThePageInsideItsAssets() {
        launch(launcher());
        // false means the WebView loads the URL itself; pages under the app's www assets get that.
        assertFalse(overrides("file:///android_asset/www/chat.html"));
        // Other file URLs are blocked, and nothing is started for them.
        assertTrue(overrides("file:///data/data/br.com.dorvinex.aurachat/shared_prefs/x.xml"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Web links leave the app through an ACTION_VIEW intent for the same address.
        assertTrue(overrides("https://dorvinex.com.br/ajuda"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://dorvinex.com.br/ajuda", opened.getDataString());
        // intent: URLs are blocked without starting anything.
        assertTrue(overrides("intent://scan#Intent;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.setAppPin("1234");
        sent.clear();
        // Even with a PIN set, a finished page outside the assets gets no scripts.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///sdcard/Download/page.html");
        idle();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void finishedPageGetsLockSupportPushAndTokenThenShows() throws Exception {
        launch(launcher());
        bridge.setAppPin("1234");
        // The deep link carries a support request and the extras carry a toque push. The padded
        // conversation id checks that it gets trimmed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("aurachat://support/canal-7?source=aurapay&product=pay&action=refund"))
                .putExtra("push_conversation_id", " c1 ").putExtra("push_type", "toque");
        launch(intent);
        sent.clear();
        finishPage();
        // Lock comes first, then support, then push, then token.
        assertEquals("window.AuraLock&&window.AuraLock.requireLockFromNative();", sent.get(0));
        assertTrue(sent.get(1).startsWith("window.AuraSupport&&window.AuraSupport.receive({"));
        assertEquals("window.AuraPush&&window.AuraPush.openToque(\"c1\");", sent.get(2));
        String token = app.getSharedPreferences("aurachat_push", Context.MODE_PRIVATE).getString("fcm_token", "");
        // The stored push token must be present by the time the page finishes.
        assertFalse(token.isEmpty());
        assertEquals("window.AuraPush&&window.AuraPush.token(" + JSONObject.quote(token) + ");", sent.get(3));
        // Once the lock request is sent, the WebView is shown again.
        assertEquals(View.VISIBLE, webView.getVisibility());

        JSONObject support = new JSONObject(sent.get(1).substring(sent.get(1).indexOf('(') + 1, sent.get(1).lastIndexOf(')')));
        // The channel comes from the link's path segment and the product and action from its
        // query. productName stays empty because the link has none.
        assertEquals("{\"target\":\"dorvinex.suporte\",\"source\":\"aurapay\",\"productId\":\"pay\",\"productName\":\"\","
                + "\"channelId\":\"canal-7\",\"action\":\"refund\"}", support.toString());
        String tokenScript = sent.get(3);
        sent.clear();
        // Asking again resends exactly the same token script.
        bridge.requestPushToken();
        assertEquals(List.of(tokenScript), sentWith("AuraPush.token("));
        finishPage();
        // A second page finish doesn't repeat the toque, so a push reaches the page once.
        assertEquals(List.of(), sentWith("openToque"));
    }

    @Test
    public void newIntentsBringSupportExtrasAndPushes() {
        launch(launcher());
        sent.clear();
        controller.newIntent(new Intent().putExtra("source_app", "aurabank").putExtra("support_action", "open_ticket"));
        List<String> support = sentWith("AuraSupport.receive(");
        assertEquals(1, support.size());
        // Worked example with extras only: source_app aurabank fills both source and productId,
        // and the channel becomes aurabank_support.
        assertEquals("{\"target\":\"dorvinex.suporte\",\"source\":\"aurabank\",\"productId\":\"aurabank\",\"productName\":\"\","
                + "\"channelId\":\"aurabank_support\",\"action\":\"open_ticket\"}",
                support.get(0).substring(support.get(0).indexOf('(') + 1, support.get(0).lastIndexOf(')')));

        // A plain conversationId extra opens the conversation at once.
        controller.newIntent(new Intent().putExtra("conversationId", "c2"));
        assertEquals(List.of("window.AuraPush&&window.AuraPush.openConversation(\"c2\");"), sentWith("AuraPush.open"));
        // It isn't replayed when the page finishes later.
        finishPage();
        assertEquals(List.of(), sentWith("AuraPush.open"));
    }

    @Test
    public void backgroundLocksAgainExceptDuringAFileChooser() {
        launch(launcher());
        bridge.setAppPin("1234");
        sent.clear();
        controller.pause().stop();
        // Stopping tells the page it is inactive.
        assertEquals(List.of("window.AuraPresence&&window.AuraPresence.setActive(false);"), sentWith("AuraPresence"));
        controller.start();
        // Counted before sentWith clears the list: the restart reports the page active exactly
        // once, and because a PIN is set it also asks for the lock.
        assertEquals(1, sent.stream().filter(s -> s.contains("AuraPresence.setActive(true)")).count());
        assertEquals(List.of("window.AuraLock&&window.AuraLock.requireLockFromNative();"), sentWith("AuraLock"));

        bridge.markUnlocked();
        openChooser(false, "*/*", new ArrayList<>());
        // While the chooser is open, leaving and returning sends nothing to the page, not even
        // presence.
        controller.stop().start();
        assertEquals(List.of(), sentWith("window.Aura"));
    }

    @Test
    public void fileChooserResultsReachThePage() {
        launch(launcher());
        List<Uri[]> received = new ArrayList<>();
        Uri a = Uri.parse("content://media/external/images/1");
        Uri b = Uri.parse("content://media/external/images/2");

        openChooser(false, "image/*", received);
        Intent several = new Intent();
        // Two items in the ClipData plus the first URI again as data: the page gets each URI once,
        // in clip order.
        several.setClipData(new ClipData("fotos", new String[]{"image/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        several.setData(a);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, several);
        openChooser(false, "image/*", received);
        // A single picked file arrives as data alone.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(b));
        openChooser(false, "image/*", received);
        // A cancel still answers the page, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertEquals(3, received.size());
        assertEquals(Arrays.asList(a, b), Arrays.asList(received.get(0)));
        assertEquals(Arrays.asList(b), Arrays.asList(received.get(1)));
        assertNull(received.get(2));
    }

    @Test
    public void geolocationIsGrantedOnlyToTheAssetsWithFineLocation() {
        launch(launcher());
        List<Boolean> answers = new ArrayList<>();
        String assets = "file:///android_asset/www/";
        // Asked before the fine location permission is granted, so it is denied.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(assets, (o, allow, retain) -> answers.add(allow));
        grant("android.permission.ACCESS_FINE_LOCATION");
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(assets, (o, allow, retain) -> answers.add(allow));
        // Another origin is denied even with the permission.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://mapa.example", (o, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true, false), answers);
    }

    @Test
    public void permissionResultsReachThePage() {
        launch(launcher());
        sent.clear();
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Each request code arrives with its permissions, and the results must come back as page
        // callbacks.
        activity.onRequestPermissionsResult(9010, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{granted});
        activity.onRequestPermissionsResult(9011, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{denied});
        activity.onRequestPermissionsResult(9012, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{denied});
        grant("android.permission.ACCESS_COARSE_LOCATION");
        // Fine location denied but coarse location granted.
        activity.onRequestPermissionsResult(9012, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, new int[]{denied, granted});
        idle();
        // Four results yield three scripts. The two location results give one script between them,
        // the GPS denial error, which is recorded before the other two.
        assertEquals(List.of(
                "window.AuraLocationNative&&window.AuraLocationNative.onError(\"Permissão de GPS negada\")",
                "window.AuraMedia&&window.AuraMedia.audioPermissionResult(true);",
                "window.AuraNotifications&&window.AuraNotifications.permissionResult(false);"), sent);
    }

    @Test
    public void backStepsThroughHistoryFirst() {
        launch(launcher());
        // With history, back goes back one page and the activity stays.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // Without history, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
