/*
 * Checks the provider end to end through the content resolver. A camera capture started from the
 * page's chooser writes through the provider's URI into the cache folder, and that URI comes back
 * to the page. Files handed out by the bridge for sharing or opening read back with their bytes,
 * display name, size and type.
 */
package br.com.dorvinex.aurachat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AuraFileProviderTest extends AppTest {
    /**
     * A few bytes used both as the camera output and as a document's content.
     */
    private final byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};

    @Test
    public void cameraWritesThroughTheProviderAndThePageGetsTheUri() throws Exception {
        launch(launcher());
        List<Uri[]> received = new ArrayList<>();
        openChooser(true, "image/*", received);
        // With capture on and an image type, the chooser starts a camera capture for a result
        // instead of a picker.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("br.com.dorvinex.aurachat.fileprovider", uri.getAuthority());

        // Writing through the resolver goes through openFile with a write mode, so the bytes must
        // land in the cache file of the same name.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(photo);
        }
        assertArrayEquals(photo, Files.readAllBytes(new File(app.getCacheDir(), uri.getLastPathSegment()).toPath()));
        // The camera returns no data intent, so the page must get the output URI that the activity
        // handed out.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{uri}, received.get(0));
    }

    @Test
    public void sharedFilesReadBackWithTheirTypeNameAndSize() throws Exception {
        launch(launcher());
        ContentResolver resolver = app.getContentResolver();
        bridge.shareAuditFile("auditoria", "{\"dias\":30}");
        // The share arrives wrapped in a chooser, so the stream URI sits in the inner intent.
        Uri audit = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertArrayEquals("{\"dias\":30}".getBytes(StandardCharsets.UTF_8), read(resolver, audit));
        try (Cursor cursor = resolver.query(audit, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("auditoria.json", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // 11 is the byte length of {"dias":30} in UTF-8: eleven ASCII characters.
            assertEquals(11, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        bridge.openAuraDocument("Contrato.PDF", "application/pdf", Base64.encodeToString(photo, Base64.DEFAULT), false);
        Uri document = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getData();
        assertArrayEquals(photo, read(resolver, document));
        // The type follows the stored name's extension, lowercased, so the uppercase PDF still
        // maps to application/pdf and the audit file's json extension maps to application/json.
        assertEquals("application/pdf", resolver.getType(document));
        assertEquals("application/json", resolver.getType(audit));
    }

    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
