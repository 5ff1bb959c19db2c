/*
 * Reads each incoming push's data map and posts either a toque banner or a message notification
 * that names only the conversation; both open MainActivity with the conversation id when tapped.
 * Both paths first get the notification manager, which is null without the notification permission
 * on API 33 and up, and they return false in that case. The toque path also creates its
 * high-importance channel on first use. A notification's id is built from a kind prefix plus the
 * conversation id, and the same id is the request code of its pending intents, so a later push for
 * the same conversation replaces the earlier notification and its extras. The static entry points
 * also serve callers outside the service, such as showLocalTest.
 */
package br.com.dorvinex.aurachat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns pushes into notifications: a toque shows the toque banner, anything else an end-to-end
 * encrypted message. The native side holds no key, so encrypted text is never shown.
 */
public class AuraFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_MESSAGES = "aurachat_messages";
    private static final String CHANNEL_TOQUES = "aurachat_toques_v2";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";

    @Override
    public void onNewToken(String token) {
        // The token is kept in private preferences under these keys. MainActivity later sends the
        // stored value to the page.
        getSharedPreferences("aurachat_push", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String conversationId = data.get("conversationId");
        // Only an explicit toque type takes the banner path. A missing, null or other type is
        // treated as an encrypted message.
        if ("toque".equals(data.get("type"))) {
            showToque(this, conversationId, data.get("senderId"), data.get("senderName"));
        } else {
            postEncryptedMessage(this, conversationId, data.get("conversationTitle"), data.get("encryptedTitle"), data.get("encryptedBody"));
        }
    }

    /**
     * The encrypted title and body stay with the page, which holds the key: the notification
     * names only the conversation.
     */
    public static boolean postEncryptedMessage(Context context, String conversationId, String conversationTitle, String encryptedTitle, String encryptedBody) {
        NotificationManager manager = notificationManager(context);
        if (manager == null) return false;
        String id = conversationId == null ? "" : conversationId;
        // The kind prefix keeps a message and a toque of the same conversation apart. Two messages
        // for one conversation share an id, so the newer notification replaces the older one.
        int notificationId = ("message:" + id).hashCode();
        // The encrypted title and body are never set on the builder. Private visibility hides the
        // content on a secure lock screen.
        Notification.Builder builder = builder(context, CHANNEL_MESSAGES)
                .setContentTitle(conversationTitle == null || conversationTitle.trim().isEmpty() ? "AuraChat" : conversationTitle)
                .setContentText("Nova mensagem criptografada")
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, id, false, notificationId))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        manager.notify(notificationId, builder.build());
        return true;
    }

    /**
     * Shows the toque banner at once for a sample sender, so the user sees and hears a toque.
     */
    public static boolean showLocalTest(Context context) {
        return showToque(context, "", "", "Teste do AuraChat");
    }

    private static boolean showToque(Context context, String conversationId, String senderId, String senderName) {
        NotificationManager manager = notificationManager(context);
        if (manager == null) return false;
        // The sound is addressed by its resource id inside this package. Both the channel and the
        // pre-O builder accept this form.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.aurachat_toque);
        // A channel's sound and importance can't be changed once the channel exists, so it is
        // created only when missing and its first settings stay in force. Below API 26 there are
        // no channels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_TOQUES) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_TOQUES, "Toques", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Toques recebidos no AuraChat");
            channel.enableVibration(true);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(channel);
        }
        String id = conversationId == null ? "" : conversationId;
        String name = senderName == null || senderName.trim().isEmpty() ? "AuraChat" : senderName;
        // This uses the same id scheme as messages, so a second toque from one conversation
        // replaces the first banner.
        int notificationId = ("toque:" + id).hashCode();

        // The same custom view serves both the collapsed and the heads-up forms, so the sender
        // name, avatar and both buttons show either way.
        RemoteViews banner = new RemoteViews(context.getPackageName(), R.layout.aurachat_toque_banner);
        banner.setTextViewText(R.id.toque_sender, name);
        // When no photo is cached for the sender, the app icon fills the avatar.
        Bitmap photo = AuraTouchPhotoCache.load(context, senderId);
        if (photo != null) {
            banner.setImageViewBitmap(R.id.toque_avatar, photo);
        } else {
            banner.setImageViewResource(R.id.toque_avatar, R.mipmap.ic_launcher);
        }
        // One pending intent serves both the reply button and a tap on the notification, and it
        // marks the open as a toque.
        PendingIntent reply = openIntent(context, id, true, notificationId);
        banner.setOnClickPendingIntent(R.id.toque_reply, reply);
        // The dismiss broadcast carries the notification id and also uses it as its request code.
        // That way each banner's reject button cancels its own notification.
        Intent dismiss = new Intent(context, DismissReceiver.class).putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        banner.setOnClickPendingIntent(R.id.toque_reject, PendingIntent.getBroadcast(context, notificationId, dismiss,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification.Builder builder = builder(context, CHANNEL_TOQUES)
                .setContentTitle(name)
                .setContentText("Toque")
                .setCustomContentView(banner)
                .setCustomHeadsUpContentView(banner)
                .setAutoCancel(true)
                .setContentIntent(reply)
                .setCategory(Notification.CATEGORY_MESSAGE);
        // Below API 26 the sound and heads-up priority come from the builder, since no channel
        // holds them.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            builder.setSound(sound).setPriority(Notification.PRIORITY_HIGH);
        }
        manager.notify(notificationId, builder.build());
        return true;
    }

    /**
     * Null when notifications aren't allowed: there is no runtime permission below API 33.
     */
    private static NotificationManager notificationManager(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification.Builder builder(Context context, String channel) {
        // The constructor that takes a channel exists only from API 26; the older builder has no
        // channel.
        Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
        // A notification can't be posted without a small icon, so every builder gets one here.
        return builder.setSmallIcon(R.drawable.ic_stat_aurachat);
    }

    /**
     * Opens MainActivity with the extras it reads for a push. The notification's id is the request
     * code, so the extras of one conversation never replace another's.
     */
    private static PendingIntent openIntent(Context context, String conversationId, boolean toque, int requestCode) {
        // NEW_TASK lets a notification start the activity from outside any task. CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity, which then receives this intent as a new
        // intent.
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("push_conversation_id", conversationId);
        if (toque) intent.putExtra("push_type", "toque");
        // UPDATE_CURRENT replaces the extras of an existing pending intent that has the same
        // request code. IMMUTABLE keeps whoever fires it from changing them.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The banner's reject button: dismisses the toque without opening the app.
     */
    public static class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing extra yields id 0.
            manager.cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
        }
    }
}
