/*
 * Drives the messaging service directly with built RemoteMessages and inspects what the
 * notification manager holds. It checks the toque banner's channel, sender name, avatar and the
 * actions of its two buttons. It checks a message notification's title, its conversation extra and
 * the absence of ciphertext. It also checks the permission test behind the bridge's test toque,
 * and token storage. Tests that need the page or the bridge launch MainActivity first.
 */
package br.com.dorvinex.aurachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

public class AuraFirebaseMessagingServiceTest extends AppTest {
    /**
     * Built once per test instance, independent of any launched activity.
     */
    private final AuraFirebaseMessagingService service = Robolectric.setupService(AuraFirebaseMessagingService.class);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * A 40 by 30 JPEG as a data URL, the form in which the page hands contact photos to the
     * bridge.
     */
    private static String photoDataUrl() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void toquePushShowsTheBannerWhoseReplyOpensTheToque() {
        // Granted first; otherwise the service posts nothing on API 33 and up.
        grant("android.permission.POST_NOTIFICATIONS");
        launch(launcher());
        // The photo is cached under the same sender id that the push carries, so the banner can
        // find it.
        bridge.cacheAuraContactPhoto("@ana", photoDataUrl());
        service.onMessageReceived(new RemoteMessage(Map.of("type", "toque", "conversationId", "c9", "senderId", "@ana", "senderName", "Ana")));

        Notification banner = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("aurachat_toques_v2", banner.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("aurachat_toques_v2").getImportance());
        // Inflating the custom view gives real views whose text, image and click handlers can be
        // inspected.
        View views = banner.contentView.apply(app, new FrameLayout(app));
        assertEquals("Ana", ((TextView) views.findViewById(R.id.toque_sender)).getText().toString());
        Bitmap avatar = ((BitmapDrawable) ((ImageView) views.findViewById(R.id.toque_avatar)).getDrawable()).getBitmap();
        // The source photo is 40 pixels wide, so the 160-pixel avatar shows that the cache
        // rescales what it stores.
        assertEquals(160, avatar.getWidth());

        views.findViewById(R.id.toque_reply).performClick();
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reply.getComponent().getClassName());
        // Drops the scripts from launch so only the reply's effect is checked.
        sent.clear();
        // Delivers the reply intent the way a running MainActivity would receive it, which must
        // make it call openToque with the conversation id.
        controller.newIntent(reply);
        assertEquals(List.of("window.AuraPush&&window.AuraPush.openToque(\"c9\");"), sentWith("AuraPush"));

        views.findViewById(R.id.toque_reject).performClick();
        idle();
        // The reject broadcast cancels the banner and opens nothing.
        assertEquals(0, shadowOf(manager).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messagePushNamesTheConversationButNeverTheCiphertext() {
        grant("android.permission.POST_NOTIFICATIONS");
        service.onMessageReceived(new RemoteMessage(Map.of("conversationId", "c3", "conversationTitle", "Equipe",
                "encryptedTitle", "CIPHER-TITLE", "encryptedBody", "CIPHER-BODY")));
        Notification message = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("aurachat_messages", message.getChannelId());
        assertEquals("Equipe", message.extras.getString(Notification.EXTRA_TITLE));
        // Neither ciphertext string may appear anywhere in the notification's extras.
        assertFalse(message.extras.toString().contains("CIPHER"));
        assertEquals("c3", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("push_conversation_id"));
    }

    @Test
    public void testToqueFromTheBridgeNeedsTheNotificationPermission() {
        launch(launcher());
        // Without the permission the bridge reports false and no notification is posted.
        assertFalse(bridge.showTestAuraTouchNotification());
        assertEquals(0, shadowOf(manager).size());
        grant("android.permission.POST_NOTIFICATIONS");
        assertTrue(bridge.showTestAuraTouchNotification());
        assertEquals("aurachat_toques_v2", shadowOf(manager).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void newTokenIsKept() {
        service.onNewToken("token-novo");
        assertEquals("token-novo", app.getSharedPreferences("aurachat_push", Context.MODE_PRIVATE).getString("fcm_token", ""));
    }
}
