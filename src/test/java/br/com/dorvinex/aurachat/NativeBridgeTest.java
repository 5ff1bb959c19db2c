/*
 * Exercises the bridge that MainActivity exposes to its WebView page, under Robolectric. Each test
 * launches the activity from its launcher intent and calls bridge methods as page script would. It
 * then checks the result either in Android's shadowed services (clipboard, started activities,
 * notifications, toasts, location) or in the JavaScript strings sent back to the page, which
 * sentWith filters out of sent. The expected strings include Portuguese user messages that are
 * compared exactly, so changing that text in the app breaks these tests.
 */
package br.com.dorvinex.aurachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

public class NativeBridgeTest extends AppTest {
    @Test
    public void appLockKeepsAPinOfFourToSixDigits() {
        // The inherited fixtures such as bridge and activity are used only after launch, so every
        // test starts with it.
        launch(launcher());
        // "123" has only three digits and "12a4" has a letter; neither turns the lock on, as the
        // next check shows.
        assertFalse(bridge.setAppPin("123"));
        assertFalse(bridge.setAppPin("12a4"));
        assertFalse(bridge.isAppLockEnabled());
        assertTrue(bridge.setAppPin("1234"));
        assertTrue(bridge.isAppLockEnabled());
        assertTrue(bridge.verifyAppPin("1234"));
        assertFalse(bridge.verifyAppPin("4321"));
        // A change needs the current PIN, so "0000" is refused; the next line accepts six digits,
        // which shows that both ends of the four-to-six range are allowed.
        assertFalse(bridge.changeAppPin("0000", "5678"));
        assertTrue(bridge.changeAppPin("1234", "567890"));
        assertFalse(bridge.verifyAppPin("1234"));
        assertTrue(bridge.verifyAppPin("567890"));

        // Turning biometrics on is refused in this environment, so requestBiometric answers the
        // page with the not-enabled error instead of prompting.
        assertFalse(bridge.setBiometricEnabled(true));
        // Clearing first makes the comparison see only the script that requestBiometric sends.
        sent.clear();
        bridge.requestBiometric();
        assertEquals(List.of("window.AuraLock&&window.AuraLock.biometricError('Desbloqueio por digital não está habilitado.');"), sentWith("AuraLock"));

        // There is one requireLockFromNative after lockNow and one after a reload while the app is
        // locked. After markUnlocked, a reload gives none, so loading a page does not relock an
        // unlocked app.
        bridge.lockNow();
        assertEquals(1, sentWith("requireLockFromNative").size());
        finishPage();
        assertEquals(1, sentWith("requireLockFromNative").size());
        bridge.markUnlocked();
        finishPage();
        assertEquals(0, sentWith("requireLockFromNative").size());

        // Disabling the lock needs the current PIN. Afterwards even that PIN no longer verifies,
        // so it is not kept once the lock is off.
        assertFalse(bridge.disableAppLock("1234"));
        assertTrue(bridge.disableAppLock("567890"));
        assertFalse(bridge.isAppLockEnabled());
        assertFalse(bridge.verifyAppPin("567890"));
    }

    @Test
    public void clipboardSharingDeviceIdAndVersion() {
        launch(launcher());
        // The non-ASCII "á" checks that the clip text survives unchanged.
        bridge.copyText("olá");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("olá", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        bridge.shareText("veja isto");
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("veja isto", share.getStringExtra(Intent.EXTRA_TEXT));
        // Robolectric's secure settings take a known ANDROID_ID, so getDeviceId can be compared
        // with a fixed value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", bridge.getDeviceId());
        // This literal must follow the app's version, or the test fails after a version change.
        assertEquals("0.4.37", bridge.getVersion());
    }

    /**
     * Takes the next started activity, so each call matches exactly one launch, and checks that it
     * is a chooser before returning the intent it wraps.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void auditFileIsNamedSafelyOrReportsItsFailure() {
        launch(launcher());
        // The space and the slash both become underscores, so "a b/c" is written as a_b_c.json in
        // the cache directory and shared through the fileprovider content URI.
        bridge.shareAuditFile("a b/c", "{}");
        assertEquals(Uri.parse("content://br.com.dorvinex.aurachat.fileprovider/a_b_c.json"), chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue(new File(app.getCacheDir(), "a_b_c.json").isFile());

        // A directory with the target name makes writing the file fail, so the bridge sends
        // onShareError to the page instead of starting a chooser.
        assertTrue(new File(app.getCacheDir(), "pasta.json").mkdir());
        sent.clear();
        bridge.shareAuditFile("pasta.json", "{}");
        assertEquals(List.of("window.AuraAudit&&window.AuraAudit.onShareError(\"Não foi possível compartilhar o arquivo.\");"), sentWith("AuraAudit"));
    }

    @Test
    public void documentsKeepKnownExtensionsAndRefuseEmptyData() {
        launch(launcher());
        String data = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT);
        // The upper-case extension is lowered and kept, and the empty MIME type falls back to
        // application/octet-stream. With true, the URI goes out as EXTRA_STREAM through a chooser.
        bridge.openAuraDocument("Planilha.XLSX", "", data, true);
        Intent share = chosen();
        assertEquals("application/octet-stream", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getLastPathSegment().endsWith(".xlsx"));
        // ".exe" is not kept and the file ends in ".bin". With false, the URI is the intent's data
        // rather than a stream extra.
        bridge.openAuraDocument("setup.exe", "application/x-msdownload", data, false);
        assertTrue(chosen().getData().getLastPathSegment().endsWith(".bin"));
        // Empty data starts no activity at all.
        bridge.openAuraDocument("vazio.pdf", "application/pdf", "", false);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Robolectric now throws when no activity resolves an intent, so opening the PDF fails and
        // the bridge shows its toast instead.
        shadowOf(app).checkActivities(true);
        bridge.openAuraDocument("a.pdf", "application/pdf", data, false);
        assertEquals("Não foi possível abrir este documento. Verifique se há um aplicativo compatível.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceMessageNeedsTheMicrophoneAndEndsInJson() throws Exception {
        launch(launcher());
        // Recording is refused until RECORD_AUDIO is granted.
        assertFalse(bridge.startVoiceRecording());
        grant("android.permission.RECORD_AUDIO");
        assertTrue(bridge.startVoiceRecording());
        assertTrue(bridge.isVoiceRecording());
        // The microphone is a device: the test writes what the recorder would into its file.
        Field file = MainActivity.class.getDeclaredField("voiceRecordingFile");
        file.setAccessible(true);
        File recording = (File) file.get(activity);
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[600]);
        }
        // durationMs is measured from start to stop. Sleeping 400 ms and asking for at least 350
        // leaves 50 ms of slack for the clock.
        Thread.sleep(400);
        // Stop returns the file as base64 with its MIME type, duration, name and size, and deletes
        // the file once it has been read, as the last check shows.
        JSONObject voice = new JSONObject(bridge.stopVoiceRecording());
        assertEquals(600, Base64.decode(voice.getString("base64"), Base64.DEFAULT).length);
        assertEquals("audio/mp4", voice.getString("mime"));
        assertTrue(voice.getLong("durationMs") >= 350);
        assertTrue(voice.getString("name").startsWith("Mensagem_de_voz_"));
        assertEquals(600, voice.getInt("size"));
        assertFalse(recording.exists());

        // With the app lock on, pausing and stopping the activity ends the recording and leaves
        // voice_tmp in the files directory empty.
        bridge.setAppPin("1234");
        assertTrue(bridge.startVoiceRecording());
        controller.pause().stop();
        assertFalse(bridge.isVoiceRecording());
        assertEquals(0, new File(app.getFilesDir(), "voice_tmp").listFiles().length);
    }

    @Test
    public void contactPhotoFromADataUrlIsKeptForToques() {
        launch(launcher());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 90 by 60 JPEG at quality 90.
        Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The photo arrives as a data URL with unwrapped base64 and is stored under the handle
        // "@bruno".
        bridge.cacheAuraContactPhoto("@bruno", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        Bitmap photo = AuraTouchPhotoCache.load(app, "@bruno");
        // The cache holds it at 160 by 160, whatever the 90 by 60 size of the source.
        assertEquals(160, photo.getWidth());
        assertEquals(160, photo.getHeight());
    }

    @Test
    public void notificationsPostOnTheirChannelsAndReportTheToqueChannel() throws Exception {
        launch(launcher());
        // Without POST_NOTIFICATIONS the test notification is refused.
        assertFalse(bridge.showTestMessageNotification("Oi", "Tudo bem?"));
        bridge.requestNotificationPermission();
        // The notification permission is requested with code 9011; the location permission uses
        // 9012.
        assertEquals(9011, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant("android.permission.POST_NOTIFICATIONS");
        assertTrue(bridge.notificationPermissionGranted());

        assertTrue(bridge.showTestMessageNotification("Oi", "Tudo bem?"));
        assertTrue(bridge.showTestCallNotification("c1", true));
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notification has id 3001 on aurachat_calls. The message notification is found
        // by its title in the "android.title" extra and sits on aurachat_messages.
        assertEquals("aurachat_calls", shadowOf(manager).getNotification(3001).getChannelId());
        assertEquals("aurachat_messages", shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Oi".equals(n.extras.getString("android.title"))).findFirst().get().getChannelId());

        // This is a whole-string comparison, so key order counts. headsUpEligible is false until
        // showTestAuraTouchNotification has run and true afterwards.
        assertEquals("{\"notificationsAllowed\":true,\"channelAllowed\":true,\"headsUpEligible\":false}", bridge.getAuraTouchChannelStatus());
        bridge.showTestAuraTouchNotification();
        assertTrue(new JSONObject(bridge.getAuraTouchChannelStatus()).getBoolean("headsUpEligible"));

        bridge.openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        bridge.openAuraTouchNotificationSettings();
        // The Toques settings screen opens for channel aurachat_toques_v2.
        assertEquals("aurachat_toques_v2", shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void locationGivesARecentFixOrAnError() {
        launch(launcher());
        bridge.requestAuraLocationPermission();
        assertEquals(9012, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant("android.permission.ACCESS_FINE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the bridge sends only an onError asking the
        // user to turn location on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        sent.clear();
        bridge.getAuraLocationFix();
        assertEquals(List.of("window.AuraLocationNative&&window.AuraLocationNative.onError(\"Ative a localização nas configurações do Android\")"), sentWith("AuraLocationNative"));

        // A network fix stamped with the current time counts as recent, so onFix gets latitude,
        // longitude and accuracy. The float 12f prints as 12.0.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.25);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        bridge.getAuraLocationFix();
        assertEquals(List.of("window.AuraLocationNative&&window.AuraLocationNative.onFix(-23.5,-46.25,12.0)"), sentWith("AuraLocationNative"));
    }
}
