/*
 * Hosts the app's page, loaded from bundled assets in a WebView, and exposes native services to it
 * through a JavaScript interface registered as AuraNative. Native code talks back only by
 * evaluating short scripts that call optional window objects (AuraLock, AuraPush, AuraSupport,
 * AuraMedia and others), each guarded with && so a page without that object ignores the call.
 * Support deep links and push taps are captured into pending fields and flushed to the page once
 * it finishes loading or when a new intent arrives. PIN lock state lives in a private
 * SharedPreferences file, and the lifecycle callbacks combine backgroundAt,
 * appUnlockedForForegroundSession, biometricInProgress and internalFileFlowInProgress to decide
 * when to ask for the PIN again. Voice recording, file picking, notifications, location and
 * biometrics run natively and report back as returned strings or script calls.
 */
package br.com.dorvinex.aurachat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * HOME_URL is the one page loaded directly; every later navigation must pass isTrustedAppUri,
     * which requires a file URL whose path starts with TRUSTED_ASSET_PATH.
     */
    private static final String HOME_URL = "file:///android_asset/www/index.html";
    private static final String TRUSTED_ASSET_PATH = "/android_asset/www/";
    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell flows apart; the
     * location permission flow uses the literal 9012 instead of a constant.
     */
    private static final int FILE_CHOOSER_REQUEST = 9001;
    private static final int AUDIO_PERMISSION_REQUEST = 9010;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 9011;
    /**
     * Channel IDs registered in createNotificationChannels and picked by the message and call
     * notification builders on Android O and later.
     */
    private static final String CHANNEL_MESSAGES = "aurachat_messages";
    private static final String CHANNEL_CALLS = "aurachat_calls";
    /**
     * Lock counts as enabled only when KEY_LOCK_ENABLED is true and a KEY_PIN_HASH is stored (see
     * isAppLockEnabledNative), so the flag alone never locks the app.
     */
    private static final String LOCK_PREFS = "br.com.dorvinex.aurachat.APP_LOCK";
    private static final String KEY_LOCK_ENABLED = "lock_enabled";
    private static final String KEY_PIN_SALT = "pin_salt";
    private static final String KEY_PIN_HASH = "pin_hash";
    /**
     * KEY_PIN_ALG records which PBKDF2 variant produced the stored hash, so verification
     * recomputes with the same one even if the device fell back to SHA-1 when saving.
     */
    private static final String KEY_PIN_ALG = "pin_alg";
    private static final String KEY_BIOMETRIC_ENABLED = "biometric_enabled";

    private WebView webView;
    /**
     * Outstanding WebView file chooser request; set in onShowFileChooser, answered and cleared in
     * onActivityResult, or answered with null when a newer request replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Output location handed to the camera for a photo; used as the result when the camera returns
     * RESULT_OK without any data URI.
     */
    private Uri pendingCameraUri;
    private android.content.SharedPreferences lockPrefs;
    /**
     * Pending deep-link and push data, where null or an empty string means nothing is waiting; the
     * dispatch methods clear them before posting so each payload reaches the page once.
     */
    private JSONObject pendingSupportRequest;
    private String pendingPushConversationId = "";
    private boolean pendingPushIsToque = false;
    private android.media.MediaRecorder voiceRecorder;
    private java.io.File voiceRecordingFile;
    /**
     * Set in onStop when the lock is armed; onStart shows the lock only when it is above zero and
     * then always resets it to 0.
     */
    private long backgroundAt = 0L;
    /**
     * Raised while the system biometric dialog is up, because that dialog can stop and restart
     * this activity and must not count as leaving the app.
     */
    private boolean biometricInProgress = false;
    /**
     * True only after markUnlocked or setAppPin; cleared when the app goes to the background with
     * the lock on, or by lockSessionNow.
     */
    private boolean appUnlockedForForegroundSession = false;
    /**
     * Raised while a picker or camera activity is open so the resulting onStop/onStart pair
     * neither marks the user inactive nor asks for the PIN again.
     */
    private boolean internalFileFlowInProgress = false;
    private long voiceRecordingStartedAt = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intents are captured before the WebView exists; the dispatch methods return early while
        // webView is null, so delivery waits for onPageFinished.
        captureSupportIntent(getIntent());
        capturePushIntent(getIntent());
        // requestWindowFeature has to run before setContentView, which is called at the end of
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.rgb(7, 12, 18));
        getWindow().setNavigationBarColor(Color.rgb(7, 12, 18));
        createNotificationChannels();
        // lockPrefs must be assigned before the first isAppLockEnabledNative call below; until
        // then that check returns false because lockPrefs is null.
        lockPrefs = getSharedPreferences(LOCK_PREFS, MODE_PRIVATE);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(7, 12, 18));
        if (isAppLockEnabledNative()) {
            // Evita mostrar brevemente o shell do aplicativo antes do PIN em cold start.
            webView.setVisibility(View.INVISIBLE);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File access stays on so asset pages load, but pages opened from file URLs may not read
        // other file URLs or reach any other origin.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        // Lets media play without a tap, so voice messages and call sounds can start from script.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Pages can never pull http resources into the asset page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(true);
        // Appends an app marker to the default user agent so the page and servers can tell the
        // embedded client apart.
        settings.setUserAgentString(settings.getUserAgentString() + " AuraChat/0.4.37 DorviNex");
        // Bridge methods are called on a WebView background thread, not the main thread, which is
        // why most of them wrap UI or activity work in runOnUiThread.
        webView.addJavascriptInterface(new NativeBridge(), "AuraNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                if ("file".equalsIgnoreCase(scheme)) {
                    return !isTrustedAppUri(uri);
                }
                if ("https".equalsIgnoreCase(scheme)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!isTrustedAppUri(Uri.parse(url))) {
                    view.stopLoading();
                    return;
                }
                // On a cold start with the lock on, appUnlockedForForegroundSession is still
                // false, so the page is asked for the PIN before anything else.
                if (isAppLockEnabledNative() && !appUnlockedForForegroundSession) {
                    view.evaluateJavascript("window.AuraLock&&window.AuraLock.requireLockFromNative();", null);
                }
                dispatchSupportIntent();
                // Fetches the push token on every completed page load, so a reloaded page receives
                // it again.
                requestFcmTokenNative();
                dispatchPushIntent();
                view.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                boolean trusted = origin != null && origin.startsWith("file:///android_asset/www/");
                boolean granted = trusted && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED;
                callback.invoke(origin, granted, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                if (filePathCallback != null) {
                    // Each WebView callback has to be answered; a leftover one from an earlier
                    // chooser gets null so that request ends as cancelled.
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                Intent intent;
                boolean captureRequested = fileChooserParams != null && fileChooserParams.isCaptureEnabled();
                String[] acceptedTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : new String[0];
                boolean imageOnly = false;
                boolean videoOnly = false;
                if (acceptedTypes != null) {
                    for (String acceptedType : acceptedTypes) {
                        if (acceptedType == null) continue;
                        String normalized = acceptedType.toLowerCase();
                        if (normalized.startsWith("image/")) imageOnly = true;
                        if (normalized.startsWith("video/")) videoOnly = true;
                    }
                }
                if (captureRequested && imageOnly && !videoOnly) {
                    try {
                        // If the camera URI cannot be created, the flow falls back to an image
                        // picker and pendingCameraUri stays null.
                        pendingCameraUri = AuraFileProvider.createCameraUri(MainActivity.this);
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception captureError) {
                        pendingCameraUri = null;
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                    }
                } else if (captureRequested && videoOnly) {
                    pendingCameraUri = null;
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Limits recordings to 120 seconds at MediaStore's high quality level; with no
                    // camera URI the result has to come back as intent data.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                } else {
                    pendingCameraUri = null;
                    try {
                        intent = fileChooserParams.createIntent();
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(!imageOnly ? (videoOnly ? "video/*" : "*/*") : "image/*");
                    }
                }
                try {
                    // The flag is set before launching so the coming onStop does not lock; if the
                    // launch throws, all chooser state is cleared and returning false tells the
                    // WebView no chooser is showing.
                    internalFileFlowInProgress = true;
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception e) {
                    internalFileFlowInProgress = false;
                    filePathCallback = null;
                    pendingCameraUri = null;
                    return false;
                }
            }
        });

        setContentView(webView);
        webView.loadUrl(HOME_URL);
    }

    private static boolean isTrustedAppUri(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) return false;
        String authority = uri.getAuthority();
        String path = uri.getPath();
        return (authority == null || authority.isEmpty()) && path != null && path.startsWith(TRUSTED_ASSET_PATH);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Presence is only turned off for a real trip to the background, not for the biometric
        // dialog or a picker.
        if (webView != null && !biometricInProgress && !internalFileFlowInProgress) {
            webView.evaluateJavascript("window.AuraPresence&&window.AuraPresence.setActive(false);", null);
        }
        // Não bloqueia durante o seletor de arquivos/câmera; ao retornar do anexo o usuário não deve refazer o PIN.
        if (isAppLockEnabledNative() && !biometricInProgress && !internalFileFlowInProgress) {
            // Going to the background with the lock on drops any voice recording and arms the PIN
            // check for onStart through backgroundAt.
            cancelVoiceRecordingNative();
            appUnlockedForForegroundSession = false;
            backgroundAt = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (webView != null && !biometricInProgress && !internalFileFlowInProgress) {
            // Mirrors onStop: presence goes active and push handling resumes only when returning
            // from a real background trip.
            webView.evaluateJavascript("window.AuraPresence&&window.AuraPresence.setActive(true);", null);
            webView.evaluateJavascript("window.AuraPush&&window.AuraPush.resume();", null);
        }
        // Só pede o PIN ao voltar de segundo plano, fora da biometria e do seletor de arquivos.
        if (isAppLockEnabledNative() && !appUnlockedForForegroundSession && !biometricInProgress && !internalFileFlowInProgress && backgroundAt > 0 && webView != null) {
            triggerLockScreen();
        }
        // Cleared on every start, so a later onStart without an armed onStop never shows the lock.
        backgroundAt = 0L;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    }
                }
                // The photo camera writes to EXTRA_OUTPUT and often returns no data, so the
                // prepared URI stands in as the result.
                if (results == null && pendingCameraUri != null) {
                    results = new Uri[]{pendingCameraUri};
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            pendingCameraUri = null;
            internalFileFlowInProgress = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9012) {
            // Fine and coarse are asked together; the user may grant only approximate location.
            boolean granted = false;
            for (int result : grantResults) granted |= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (granted && webView != null) {
                // Starts the location method again, which now passes its permission check and goes
                // on to read a position.
                webView.post(() -> new NativeBridge().getAuraLocationFix());
            } else {
                dispatchAuraLocationError("Permissão de GPS negada");
            }
            return;
        }
        if (requestCode == AUDIO_PERMISSION_REQUEST) {
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (webView != null) {
                webView.post(() -> webView.evaluateJavascript("window.AuraMedia&&window.AuraMedia.audioPermissionResult(" + (granted ? "true" : "false") + ");", null));
            }
        } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (webView != null) {
                webView.post(() -> webView.evaluateJavascript("window.AuraNotifications&&window.AuraNotifications.permissionResult(" + (granted ? "true" : "false") + ");", null));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        captureSupportIntent(intent);
        capturePushIntent(intent);
        // The WebView already exists here, so both pending payloads are posted at once; a page
        // without the target window object simply ignores them.
        dispatchSupportIntent();
        dispatchPushIntent();
    }

    /**
     * Reads push_conversation_id, falling back to conversationId, and trims it; push_type equal to
     * "toque" selects the toque screen. A blank or absent ID leaves any earlier pending push
     * unchanged.
     */
    private void capturePushIntent(Intent intent) {
        if (intent == null) return;
        String conversationId = intent.getStringExtra("push_conversation_id");
        if (conversationId == null || conversationId.trim().isEmpty()) {
            conversationId = intent.getStringExtra("conversationId");
        }
        if (conversationId != null && !conversationId.trim().isEmpty()) {
            pendingPushConversationId = conversationId.trim();
            pendingPushIsToque = "toque".equals(intent.getStringExtra("push_type"));
        }
    }

    private void dispatchPushIntent() {
        // The fields are cleared before posting, so a second call with nothing new does nothing.
        if (webView == null || pendingPushConversationId.isEmpty()) return;
        final String conversationId = pendingPushConversationId;
        final boolean isToque = pendingPushIsToque;
        pendingPushConversationId = "";
        pendingPushIsToque = false;
        // JSONObject.quote yields a double-quoted, escaped string that works as a JavaScript
        // literal. Example: an ID of ab"1 becomes "ab\"1".
        webView.post(() -> webView.evaluateJavascript("window.AuraPush&&window.AuraPush." + (isToque ? "openToque" : "openConversation") + "(" + JSONObject.quote(conversationId) + ");", null));
    }

    private void requestFcmTokenNative() {
        // Runs asynchronously; a failed task or a blank token is dropped without notice, otherwise
        // the token is saved under fcm_token and handed to the page.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().trim().isEmpty()) return;
            String token = task.getResult().trim();
            getSharedPreferences("aurachat_push", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
            if (webView != null) {
                webView.post(() -> webView.evaluateJavascript("window.AuraPush&&window.AuraPush.token(" + JSONObject.quote(token) + ");", null));
            }
        });
    }

    private void captureSupportIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        boolean deepLink = data != null && "aurachat".equalsIgnoreCase(data.getScheme()) && "support".equalsIgnoreCase(data.getHost());
        String extraSource = intent.getStringExtra("source_app");
        String extraProduct = intent.getStringExtra("support_product");
        String extraAction = intent.getStringExtra("support_action");
        boolean extras = hasText(extraSource) || hasText(extraProduct) || hasText(extraAction);
        if (!deepLink && !extras) return;

        String source = firstText(data == null ? null : data.getQueryParameter("source"), extraSource, extraProduct, "dorvinex");
        String productId = firstText(data == null ? null : data.getQueryParameter("product"), extraProduct, source);
        // channel_id comes from the query, then the last path segment, then productId plus
        // "_support".
        String channelId = firstText(data == null ? null : data.getQueryParameter("channel_id"), data == null ? null : data.getLastPathSegment(), productId + "_support");

        try {
            JSONObject payload = new JSONObject();
            payload.put("target", firstText(data == null ? null : data.getQueryParameter("target"), "dorvinex.suporte"));
            payload.put("source", source);
            payload.put("productId", productId);
            payload.put("productName", firstText(data == null ? null : data.getQueryParameter("product_name"), ""));
            payload.put("channelId", channelId);
            payload.put("action", firstText(data == null ? null : data.getQueryParameter("action"), extraAction, "request_support"));
            pendingSupportRequest = payload;
        } catch (Exception ignored) {
            pendingSupportRequest = null;
        }
    }

    private void dispatchSupportIntent() {
        if (pendingSupportRequest == null || webView == null) return;
        // The payload is JSON object text inserted directly as a JavaScript object literal
        // argument.
        final String payload = pendingSupportRequest.toString();
        pendingSupportRequest = null;
        webView.post(() -> webView.evaluateJavascript("window.AuraSupport&&window.AuraSupport.receive(" + payload + ");", null));
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Returns the first non-blank value, trimmed; with no such value it returns an empty string.
     */
    private static String firstText(String... values) {
        for (String value : values) {
            if (hasText(value)) return value.trim();
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only closes the activity when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The bridge is removed before destroy so the page cannot reach the activity while
            // teardown runs.
            webView.removeJavascriptInterface("AuraNative");
            webView.destroy();
        }
        super.onDestroy();
    }

    private boolean hasAudioPermissionNative() {
        return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * synchronized with stop and cancel because bridge calls arrive on a WebView thread while
     * onStop cancels on the main thread. It returns false without audio permission or while a
     * recording is active, and the setters follow MediaRecorder's required order: source, format,
     * encoder, settings, output, prepare, start.
     */
    private synchronized boolean startVoiceRecordingNative() {
        if (!hasAudioPermissionNative()) return false;
        if (voiceRecorder != null) return false;
        android.media.MediaRecorder recorder = null;
        try {
            java.io.File dir = new java.io.File(getFilesDir(), "voice_tmp");
            if (!dir.exists() && !dir.mkdirs()) return false;
            // Each recording gets its own file in files/voice_tmp, named by the current time.
            voiceRecordingFile = new java.io.File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new android.media.MediaRecorder();
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(voiceRecordingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            voiceRecorder = recorder;
            voiceRecordingStartedAt = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            // Not yet published to voiceRecorder, so the cancel below cannot release it.
            if (recorder != null) recorder.release();
            // Clears the fields and deletes the partially set up output file.
            cancelVoiceRecordingNative();
            return false;
        }
    }

    /**
     * Returns a JSON string with base64 audio, MIME type, duration, name and size, or an empty
     * string on any failure or a too-short clip; the temp file is deleted on every path that finds
     * it.
     */
    private synchronized String stopVoiceRecordingNative() {
        if (voiceRecorder == null || voiceRecordingFile == null) return "";
        // Duration is measured before stop, so stop's own time is not counted.
        long duration = Math.max(0L, System.currentTimeMillis() - voiceRecordingStartedAt);
        java.io.File out = voiceRecordingFile;
        try {
            // MediaRecorder.stop throws when no valid audio was captured, such as a stop right
            // after start; that case discards the file.
            voiceRecorder.stop();
        } catch (Exception e) {
            cancelVoiceRecordingNative();
            return "";
        }
        try { voiceRecorder.release(); } catch (Exception ignored) {}
        voiceRecorder = null;
        voiceRecordingFile = null;
        voiceRecordingStartedAt = 0L;
        // Drops clips under 512 bytes or under 350 ms. Example: a 300 ms press returns an empty
        // string even if the file is larger than 512 bytes.
        if (out == null || !out.exists() || out.length() < 512L || duration < 350L) {
            try { if (out != null) out.delete(); } catch (Exception ignored) {}
            return "";
        }
        try {
            // Reads the whole file into memory; the loop repeats because one read call may return
            // fewer bytes than asked.
            int size = (int) out.length();
            byte[] bytes = new byte[size];
            try (java.io.FileInputStream input = new java.io.FileInputStream(out)) {
                int offset = 0;
                while (offset < size) {
                    int read = input.read(bytes, offset, size - offset);
                    if (read < 0) break;
                    offset += read;
                }
            }
            JSONObject payload = new JSONObject();
            // NO_WRAP keeps the base64 on one line inside the JSON string.
            payload.put("base64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP));
            payload.put("mime", "audio/mp4");
            payload.put("durationMs", duration);
            payload.put("name", "Mensagem_de_voz_" + System.currentTimeMillis() + ".m4a");
            payload.put("size", size);
            try { out.delete(); } catch (Exception ignored) {}
            return payload.toString();
        } catch (Exception e) {
            try { if (out != null) out.delete(); } catch (Exception ignored) {}
            return "";
        }
    }

    /**
     * Each recorder step has its own try so a failing stop still leads to release; with nothing
     * recording it only resets the fields and deletes any leftover file.
     */
    private synchronized void cancelVoiceRecordingNative() {
        if (voiceRecorder != null) {
            try { voiceRecorder.stop(); } catch (Exception ignored) {}
            try { voiceRecorder.reset(); } catch (Exception ignored) {}
            try { voiceRecorder.release(); } catch (Exception ignored) {}
        }
        voiceRecorder = null;
        voiceRecordingStartedAt = 0L;
        if (voiceRecordingFile != null) {
            try { voiceRecordingFile.delete(); } catch (Exception ignored) {}
        }
        voiceRecordingFile = null;
    }

    private void createNotificationChannels() {
        // Channels exist only on Android O and later; creating an existing ID again does not
        // override settings the user changed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        android.app.NotificationChannel messages = new android.app.NotificationChannel(
                CHANNEL_MESSAGES,
                "Mensagens",
                android.app.NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Novas mensagens do AuraChat");
        messages.enableVibration(true);
        // Message content is hidden on the lock screen, while call notifications show in full
        // there.
        messages.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);

        android.app.NotificationChannel calls = new android.app.NotificationChannel(
                CHANNEL_CALLS,
                "Chamadas",
                android.app.NotificationManager.IMPORTANCE_HIGH
        );
        calls.setDescription("Chamadas de voz e vídeo do AuraChat");
        calls.enableVibration(true);
        calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(calls);
    }

    private boolean hasNotificationPermissionNative() {
        // Before Android 13 there is no runtime notification permission, so it counts as granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void requestNotificationPermissionNative() {
        // Without a runtime prompt, the page is told true at once; otherwise the answer comes
        // through onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !hasNotificationPermissionNative()) {
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        } else if (webView != null) {
            webView.evaluateJavascript("window.AuraNotifications&&window.AuraNotifications.permissionResult(true);", null);
        }
    }

    private android.app.PendingIntent notificationContentIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the running instance through onNewIntent instead
        // of stacking a new one; the intent has no extras, so no push or support payload is
        // dispatched.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code of 100 with FLAG_UPDATE_CURRENT means every notification here
        // shares one PendingIntent.
        return android.app.PendingIntent.getActivity(
                this,
                100,
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
        );
    }

    private boolean showMessageNotificationNative(String title, String body) {
        // Blank titles fall back to a default name and a null body to a default text.
        if (!hasNotificationPermissionNative()) return false;
        android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        android.app.Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new android.app.Notification.Builder(this, CHANNEL_MESSAGES)
                : new android.app.Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_aurachat)
                .setContentTitle(title == null || title.trim().isEmpty() ? "AuraChat" : title)
                .setContentText(body == null ? "Nova mensagem" : body)
                .setAutoCancel(true)
                .setContentIntent(notificationContentIntent())
                .setCategory(android.app.Notification.CATEGORY_MESSAGE)
                .setVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            builder.setPriority(android.app.Notification.PRIORITY_HIGH);
        }
        // The ID is 2000 plus the last three digits of the clock in milliseconds, so it ranges
        // 2000 to 2999. Example: a time ending in 437 posts as 2437, and two posts whose times end
        // in the same three digits replace each other.
        manager.notify((int) (System.currentTimeMillis() % 1000L) + 2000, builder.build());
        return true;
    }

    private boolean showCallNotificationNative(String conversationId, boolean video) {
        if (!hasNotificationPermissionNative()) return false;
        android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        android.app.Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new android.app.Notification.Builder(this, CHANNEL_CALLS)
                : new android.app.Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_aurachat)
                .setContentTitle(video ? "Videochamada recebida" : "Chamada recebida")
                .setContentText(conversationId == null || conversationId.trim().isEmpty() ? "AuraChat" : conversationId)
                .setAutoCancel(true)
                .setContentIntent(notificationContentIntent())
                .setCategory(android.app.Notification.CATEGORY_CALL)
                .setVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                .setOngoing(false);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            builder.setPriority(android.app.Notification.PRIORITY_MAX);
        }
        // The fixed ID 3001 makes each call notification replace the previous one.
        manager.notify(3001, builder.build());
        return true;
    }

    private void openNotificationSettingsNative() {
        // Opens this app's notification settings; if that intent fails, the general app details
        // page opens instead.
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } catch (Exception ignored) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private void openAuraTouchNotificationSettingsNative() {
        // On Android O and later it opens the settings of the aurachat_toques_v2 channel; on older
        // systems or on failure it falls back to the app's notification settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "aurachat_toques_v2");
                startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }
        openNotificationSettingsNative();
    }

    /**
     * Reports three flags as JSON. channelAllowed is true when the channel is absent or not set to
     * NONE; headsUpEligible needs the channel present at HIGH importance or above. Example:
     * channel at DEFAULT importance gives channelAllowed true and headsUpEligible false.
     */
    private String auraTouchChannelStatusNative() {
        JSONObject status = new JSONObject();
        android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean permissionGranted = hasNotificationPermissionNative();
        boolean enabled = permissionGranted && manager != null && manager.areNotificationsEnabled();
        boolean headsUpEligible = enabled;
        boolean channelEnabled = enabled;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && manager != null) {
            android.app.NotificationChannel channel = manager.getNotificationChannel("aurachat_toques_v2");
            channelEnabled = channel == null || channel.getImportance() != android.app.NotificationManager.IMPORTANCE_NONE;
            headsUpEligible = enabled && channel != null && channel.getImportance() >= android.app.NotificationManager.IMPORTANCE_HIGH;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // Android 7.x não possui categoria de atividade/pop-up independente.
            headsUpEligible = enabled;
        }
        try {
            status.put("notificationsAllowed", enabled);
            status.put("channelAllowed", channelEnabled);
            status.put("headsUpEligible", headsUpEligible);
        } catch (Exception ignored) {}
        return status.toString();
    }

    public class NativeBridge {
        @JavascriptInterface
        public void copyText(String text) {
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // A null text copies an empty string.
                clipboard.setPrimaryClip(ClipData.newPlainText("AuraChat", text == null ? "" : text));
            });
        }

        @JavascriptInterface
        public void shareText(String text) {
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                startActivity(Intent.createChooser(intent, "Compartilhar pelo AuraChat"));
            });
        }

        @JavascriptInterface
        public void shareAuditFile(String fileName, String jsonContent) {
            runOnUiThread(() -> {
                try {
                    // Replaces every character outside letters, digits, dot, underscore and hyphen
                    // with an underscore and forces a .json ending. Example: "relatório final"
                    // becomes "relat_rio_final.json"; a null name uses the default.
                    String safeName = fileName == null ? "AuraChat_30_dias.json" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                    if (!safeName.toLowerCase().endsWith(".json")) safeName += ".json";
                    java.io.File file = new java.io.File(getCacheDir(), safeName);
                    // Overwrites any cache file with the same name; null content writes an empty
                    // JSON object.
                    try (java.io.FileOutputStream output = new java.io.FileOutputStream(file, false)) {
                        output.write((jsonContent == null ? "{}" : jsonContent).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    // The content URI is assembled from the provider authority and the bare file
                    // name, and the chooser target gets a read grant for it.
                    Uri uri = new Uri.Builder()
                            .scheme("content")
                            .authority("br.com.dorvinex.aurachat.fileprovider")
                            .appendPath(file.getName())
                            .build();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/json");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Compartilhar exportação do AuraChat"));
                } catch (Exception ignored) {
                    // Any failure reports a fixed message to the page's AuraAudit handler.
                    webView.evaluateJavascript("window.AuraAudit&&window.AuraAudit.onShareError(" + JSONObject.quote("Não foi possível compartilhar o arquivo.") + ");", null);
                }
            });
        }

        @JavascriptInterface
        public String getDeviceId() {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Returns the device's ANDROID_ID, or "unknown" when none is available.
            return id == null ? "unknown" : id;
        }

        @JavascriptInterface
        public boolean hasAudioPermission() {
            return hasAudioPermissionNative();
        }

        @JavascriptInterface
        public void requestAudioPermission() {
            runOnUiThread(() -> {
                // When already granted, the page gets true at once; otherwise the answer comes
                // through onRequestPermissionsResult.
                if (hasAudioPermissionNative()) {
                    if (webView != null) webView.evaluateJavascript("window.AuraMedia&&window.AuraMedia.audioPermissionResult(true);", null);
                    return;
                }
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST);
            });
        }



        @JavascriptInterface
        public boolean startVoiceRecording() {
            return startVoiceRecordingNative();
        }

        @JavascriptInterface
        public String stopVoiceRecording() {
            return stopVoiceRecordingNative();
        }

        @JavascriptInterface
        public void cancelVoiceRecording() {
            cancelVoiceRecordingNative();
        }

        @JavascriptInterface
        public boolean isVoiceRecording() {
            // True only between a successful start and a stop or cancel.
            return voiceRecorder != null;
        }

        @JavascriptInterface
        public void playAuraTouchCue() {
            runOnUiThread(() -> {
                try {
                    // Plays the default notification sound once; any failure is ignored.
                    Uri defaultSound = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
                    android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(MainActivity.this, defaultSound);
                    if (ringtone != null) ringtone.play();
                } catch (Exception ignored) {}
            });
        }



        @JavascriptInterface
        public void openAuraDocument(String fileName, String mime, String base64Data, boolean shareOnly) {
            if (base64Data == null || base64Data.length() > 14_000_000) return;
            runOnUiThread(() -> {
                try {
                    String safeMime = mime;
                    String lower = fileName == null ? "" : fileName.toLowerCase(java.util.Locale.ROOT);
                    String extension = ".bin";
                    // The extension comes from the first listed suffix the lowercased name ends
                    // with, else .bin. Example: "Report.PDF" gets .pdf.
                    for (String ext : new String[]{".pdf", ".docx", ".xlsx", ".pptx", ".txt", ".png", ".jpg", ".jpeg", ".csv", ".zip"}) {
                        if (lower.endsWith(ext)) { extension = ext; break; }
                    }

                    byte[] data = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                    if (data.length == 0 || data.length > 10 * 1024 * 1024) return;
                    // createTempFile picks a unique name, so documents opened one after another do
                    // not overwrite each other.
                    java.io.File file = java.io.File.createTempFile("aura_document_", extension, getCacheDir());
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                        out.write(data);
                    }
                    Uri uri = new Uri.Builder()
                            .scheme("content")
                            .authority("br.com.dorvinex.aurachat.fileprovider")
                            .appendPath(file.getName())
                            .build();
                    if (safeMime == null || safeMime.trim().isEmpty()) safeMime = "application/octet-stream";
                    // Share mode sends the file as EXTRA_STREAM; view mode sets it as the data URI
                    // with the MIME type; both grant read access.
                    Intent intent = new Intent(shareOnly ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
                    if (shareOnly) {
                        intent.setType(safeMime);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    } else {
                        intent.setDataAndType(uri, safeMime);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, shareOnly ? "Compartilhar documento" : "Abrir documento"));
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Não foi possível abrir este documento. Verifique se há um aplicativo compatível.", Toast.LENGTH_LONG).show();
                }
            });
        }


        @JavascriptInterface
        public void cacheAuraContactPhoto(String contactName, String dataUrl) {
            // The page sends a data URL; the cache takes only the base64 after its comma.
            AuraTouchPhotoCache.store(MainActivity.this, contactName, dataUrl == null ? null : dataUrl.substring(dataUrl.indexOf(',') + 1));
        }

        @JavascriptInterface
        public String getVersion() {
            return "0.4.37";
        }

        @JavascriptInterface
        public boolean notificationPermissionGranted() {
            return hasNotificationPermissionNative();
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            // Permission and settings work goes through the activity on the main thread.
            runOnUiThread(MainActivity.this::requestNotificationPermissionNative);
        }

        @JavascriptInterface
        public void requestPushToken() {
            runOnUiThread(MainActivity.this::requestFcmTokenNative);
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            runOnUiThread(MainActivity.this::openNotificationSettingsNative);
        }

        @JavascriptInterface
        public boolean showTestAuraTouchNotification() {
            return AuraFirebaseMessagingService.showLocalTest(MainActivity.this);
        }

        @JavascriptInterface
        public void openAuraTouchNotificationSettings() {
            runOnUiThread(MainActivity.this::openAuraTouchNotificationSettingsNative);
        }

        @JavascriptInterface
        public String getAuraTouchChannelStatus() {
            // Runs on the bridge thread and returns the JSON status text directly.
            return auraTouchChannelStatusNative();
        }

        @JavascriptInterface
        public void getAuraLocationFix() {
            runOnUiThread(() -> {
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 9012);
                    return;
                }
                android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm == null) {
                    dispatchAuraLocationError("Serviço de localização indisponível");
                    return;
                }
                android.location.LocationListener listener = new android.location.LocationListener() {
                    @Override public void onLocationChanged(android.location.Location location) {
                        // The listener removes itself on the first reading, so only one position
                        // reaches the page.
                        lm.removeUpdates(this);
                        dispatchAuraLocationFix(location);
                    }
                    @Override public void onProviderDisabled(String provider) {}
                    @Override public void onProviderEnabled(String provider) {}
                    @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}
                };
                try {
                    String provider = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ? android.location.LocationManager.GPS_PROVIDER
                            : (lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) ? android.location.LocationManager.NETWORK_PROVIDER : null);
                    if (provider == null) {
                        dispatchAuraLocationError("Ative a localização nas configurações do Android");
                        return;
                    }
                    android.location.Location lastKnown = lm.getLastKnownLocation(provider);
                    // Example: a cached position 45 seconds old is sent at once; one 90 seconds
                    // old triggers a fresh request.
                    if (lastKnown != null && System.currentTimeMillis() - lastKnown.getTime() < 60_000L) {
                        dispatchAuraLocationFix(lastKnown);
                        return;
                    }
                    lm.requestLocationUpdates(provider, 1000L, 0f, listener);
                    // After 20 seconds the updates are removed; if no reading came, the page gets
                    // neither onFix nor onError.
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> lm.removeUpdates(listener), 20000L);
                } catch (SecurityException se) {
                    // A SecurityException means the permission was withdrawn between the check and
                    // the request.
                    dispatchAuraLocationError("Permissão de localização negada");
                }
            });
        }

        @JavascriptInterface
        public void requestAuraLocationPermission() {
            runOnUiThread(() -> {
                // Only asks when fine location is missing, so a coarse-only grant prompts again;
                // with fine granted nothing is sent back to the page.
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 9012);
                }
            });
        }

        @JavascriptInterface
        public boolean showConversationNotification(String conversationId, String conversationTitle, String encryptedTitle, String encryptedBody) {
            return AuraFirebaseMessagingService.postEncryptedMessage(MainActivity.this, conversationId, conversationTitle, encryptedTitle, encryptedBody);
        }

        @JavascriptInterface
        public boolean showTestMessageNotification(String title, String body) {
            return showMessageNotificationNative(title, body);
        }

        @JavascriptInterface
        public boolean showTestCallNotification(String conversationId, boolean video) {
            return showCallNotificationNative(conversationId, video);
        }

        // ---------------------------------------------------------------------
        // Controle de PIN/biometria nativo. A UI é renderizada no WebView, mas hash,
        // salt e estado ficam no SharedPreferences nativo.
        // ---------------------------------------------------------------------
        @JavascriptInterface
        public boolean isAppLockEnabled() {
            return isAppLockEnabledNative();
        }

        @JavascriptInterface
        public boolean hasAppPin() {
            // Checks only that a hash is stored, whatever the enabled flag says.
            return lockPrefs.contains(KEY_PIN_HASH);
        }

        @JavascriptInterface
        public boolean isBiometricAvailable() {
            return isBiometricAvailableNative();
        }

        @JavascriptInterface
        public boolean isBiometricEnabled() {
            return isAppLockEnabledNative() && lockPrefs.getBoolean(KEY_BIOMETRIC_ENABLED, false);
        }

        @JavascriptInterface
        public boolean setAppPin(String newPin) {
            // Saving a PIN marks the current session unlocked, so the user is not at once asked
            // for the PIN just set.
            boolean ok = saveNewPin(newPin);
            if (ok) {
                appUnlockedForForegroundSession = true;
            }
            return ok;
        }

        @JavascriptInterface
        public boolean changeAppPin(String currentPin, String newPin) {
            // Changing needs the current PIN; the session state is left as it was.
            if (!verifyPinNative(currentPin)) return false;
            return saveNewPin(newPin);
        }

        @JavascriptInterface
        public boolean verifyAppPin(String pin) {
            return verifyPinNative(pin);
        }

        @JavascriptInterface
        public boolean disableAppLock(String currentPin) {
            if (!verifyPinNative(currentPin)) return false;
            // Removes all PIN material and turns off both lock and biometric flags in one apply,
            // which writes to disk asynchronously.
            lockPrefs.edit()
                    .remove(KEY_PIN_SALT)
                    .remove(KEY_PIN_HASH)
                    .remove(KEY_PIN_ALG)
                    .putBoolean(KEY_LOCK_ENABLED, false)
                    .putBoolean(KEY_BIOMETRIC_ENABLED, false)
                    .apply();
            return true;
        }

        @JavascriptInterface
        public boolean setBiometricEnabled(boolean enabled) {
            // Biometric unlock can only be toggled while the lock is on; turning it on also needs
            // available hardware with enrolled fingerprints.
            if (!isAppLockEnabledNative()) return false;
            if (enabled && !isBiometricAvailableNative()) return false;
            lockPrefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply();
            return true;
        }

        @JavascriptInterface
        public void requestBiometric() {
            runOnUiThread(MainActivity.this::showBiometricPrompt);
        }

        @JavascriptInterface
        public void lockNow() {
            runOnUiThread(MainActivity.this::lockSessionNow);
        }

        @JavascriptInterface
        public void markUnlocked() {
            // Called by the page after a successful unlock; clearing backgroundAt keeps the next
            // onStart from locking again.
            appUnlockedForForegroundSession = true;
            backgroundAt = 0L;
        }
    }

    // -------------------------------------------------------------------------
    // Segurança local do aplicativo: PIN 4-6 dígitos + biometria opcional.
    // -------------------------------------------------------------------------
    private boolean isAppLockEnabledNative() {
        // A null lockPrefs, before onCreate loads it, reads as not enabled.
        return lockPrefs != null && lockPrefs.getBoolean(KEY_LOCK_ENABLED, false) && lockPrefs.contains(KEY_PIN_HASH);
    }

    private boolean isBiometricAvailableNative() {
        // Needs Android P, the fingerprint feature and at least one enrolled fingerprint; a
        // SecurityException reads as unavailable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) return false;
        try {
            boolean hasFeature = getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT);
            android.hardware.fingerprint.FingerprintManager fm =
                    (android.hardware.fingerprint.FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            return hasFeature && fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Derives a 256-bit key with PBKDF2 at 120,000 iterations and returns it as one-line base64;
     * the spec's copy of the PIN is cleared even when derivation fails.
     */
    private String makePinHash(String pin, byte[] salt, String algorithm) throws Exception {
        javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(algorithm);
        javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
                pin.toCharArray(),
                salt,
                120_000,
                256
        );
        try {
            byte[] key = factory.generateSecret(spec).getEncoded();
            return android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP);
        } finally {
            spec.clearPassword();
        }
    }

    private boolean saveNewPin(String rawPin) {
        // Accepts only 4 to 6 ASCII digits. Example: "1234" and "123456" pass; "123" and "12a4"
        // are refused.
        if (rawPin == null || !rawPin.matches("^[0-9]{4,6}$")) return false;
        try {
            byte[] salt = new byte[16];
            // A fresh 16-byte salt on every save means the same PIN gives a different stored hash
            // each time.
            new java.security.SecureRandom().nextBytes(salt);
            String algorithm = "PBKDF2WithHmacSHA256";
            String hash;
            try {
                hash = makePinHash(rawPin, salt, algorithm);
            } catch (Exception ignored) {
                // If the SHA-256 variant is not available, SHA-1 is used and recorded in
                // KEY_PIN_ALG.
                algorithm = "PBKDF2WithHmacSHA1";
                hash = makePinHash(rawPin, salt, algorithm);
            }
            // Salt, hash, algorithm and the enabled flag are written in one edit, so
            // isAppLockEnabledNative sees them together.
            lockPrefs.edit()
                    .putString(KEY_PIN_SALT, android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP))
                    .putString(KEY_PIN_HASH, hash)
                    .putString(KEY_PIN_ALG, algorithm)
                    .putBoolean(KEY_LOCK_ENABLED, true)
                    .apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean verifyPinNative(String rawPin) {
        // Fails when the lock is off; otherwise it recomputes the hash with the stored salt and
        // algorithm, defaulting to SHA-256 when no algorithm was stored.
        if (rawPin == null || !isAppLockEnabledNative()) return false;
        try {
            String saltB64 = lockPrefs.getString(KEY_PIN_SALT, "");
            String expectedB64 = lockPrefs.getString(KEY_PIN_HASH, "");
            String algorithm = lockPrefs.getString(KEY_PIN_ALG, "PBKDF2WithHmacSHA256");
            if (saltB64.isEmpty() || expectedB64.isEmpty()) return false;
            byte[] salt = android.util.Base64.decode(saltB64, android.util.Base64.NO_WRAP);
            String actualB64 = makePinHash(rawPin, salt, algorithm);
            byte[] expected = android.util.Base64.decode(expectedB64, android.util.Base64.NO_WRAP);
            byte[] actual = android.util.Base64.decode(actualB64, android.util.Base64.NO_WRAP);
            // MessageDigest.isEqual compares the decoded bytes in time that does not depend on
            // where they first differ.
            return java.security.MessageDigest.isEqual(expected, actual);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void triggerLockScreen() {
        // Does nothing when the lock is off or no WebView exists.
        if (webView == null || !isAppLockEnabledNative()) return;
        webView.evaluateJavascript("window.AuraLock&&window.AuraLock.requireLockFromNative();", null);
    }

    private void lockSessionNow() {
        if (!isAppLockEnabledNative()) return;
        appUnlockedForForegroundSession = false;
        triggerLockScreen();
    }

    private void sendBiometricSuccess() {
        if (webView != null) webView.evaluateJavascript("window.AuraLock&&window.AuraLock.biometricSuccess();", null);
    }

    private void sendBiometricError(String message) {
        if (webView == null) return;
        // The message goes inside a single-quoted JavaScript literal, so backslashes and quotes
        // are escaped and newlines become spaces. Example: It's becomes It\'s.
        String clean = message == null ? "Não foi possível autenticar." : message.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
        webView.evaluateJavascript("window.AuraLock&&window.AuraLock.biometricError('" + clean + "');", null);
    }

    /**
     * Checks that biometric unlock is enabled and available, then shows the system prompt.
     * biometricInProgress stays raised until success, error or the PIN button, so the lifecycle
     * callbacks the dialog causes do not lock or change presence.
     */
    private void showBiometricPrompt() {
        if (!isAppLockEnabledNative() || !lockPrefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)) {
            sendBiometricError("Desbloqueio por digital não está habilitado.");
            return;
        }
        if (!isBiometricAvailableNative() || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            sendBiometricError("Digital indisponível neste aparelho. Use o PIN do AuraChat.");
            return;
        }
        try {
            biometricInProgress = true;
            // The main executor runs every callback on the main thread, where evaluateJavascript
            // is called.
            java.util.concurrent.Executor executor = getMainExecutor();
            android.os.CancellationSignal cancellationSignal = new android.os.CancellationSignal();
            android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(this)
                    .setTitle("Desbloquear AuraChat")
                    .setSubtitle("Use sua digital para continuar")
                    .setNegativeButton("Usar PIN", executor, (dialog, which) -> {
                        biometricInProgress = false;
                        sendBiometricError("Use o PIN do AuraChat.");
                    })
                    .build();
            prompt.authenticate(cancellationSignal, executor, new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    biometricInProgress = false;
                    sendBiometricSuccess();
                }
                @Override public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // A failed match keeps the dialog open, so biometricInProgress stays raised.
                    sendBiometricError("Digital não reconhecida. Tente novamente.");
                }
                @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    biometricInProgress = false;
                    sendBiometricError(errString == null ? "Falha na biometria." : errString.toString());
                }
            });
        } catch (Exception e) {
            biometricInProgress = false;
            sendBiometricError("Não foi possível abrir a autenticação biométrica.");
        }
    }

    private void dispatchAuraLocationFix(android.location.Location location) {
        // Latitude, longitude and accuracy in meters are concatenated as numbers into the onFix
        // call.
        if (webView == null || location == null) return;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        float acc = location.getAccuracy();
        webView.evaluateJavascript("window.AuraLocationNative&&window.AuraLocationNative.onFix(" + lat + "," + lon + "," + acc + ")", null);
    }

    private void dispatchAuraLocationError(String error) {
        if (webView == null) return;
        // The error text is quoted with JSONObject.quote before being placed in the script.
        webView.evaluateJavascript("window.AuraLocationNative&&window.AuraLocationNative.onError(" + JSONObject.quote(error) + ")", null);
    }
}
