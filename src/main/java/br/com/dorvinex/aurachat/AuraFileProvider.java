/*
 * Maps content URIs of this provider's authority onto files directly inside the app's cache
 * folder, by the URI's last path segment, and serves those files for reading and writing.
 * createCameraUri makes an empty cache file and returns its URI, and file(uri) later resolves that
 * URI back to the same file for openFile and query. getType works from the name's extension alone.
 * Inserts, updates and deletes change nothing.
 */
package br.com.dorvinex.aurachat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Serves files of the cache folder to other apps as
 * content://br.com.dorvinex.aurachat.fileprovider/<file name>, the URIs that MainActivity builds.
 */
public class AuraFileProvider extends ContentProvider {
    private static final String AUTHORITY = "br.com.dorvinex.aurachat.fileprovider";

    /**
     * A new empty cache file for one camera photo. Throws when the file can't be made.
     */
    public static Uri createCameraUri(Context context) throws IOException {
        // createTempFile picks a unique name with this prefix and suffix, so two captures never
        // share a file. Only that name goes into the URI.
        File file = File.createTempFile("aura_camera_", ".jpg", context.getCacheDir());
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(file.getName())
                .build();
    }

    private File file(Uri uri) {
        // Only the final name part of the decoded segment is kept, so a segment such as a/b
        // resolves to b directly inside the cache folder.
        return new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string, such as "r", "w", "rw" or "wt", into open
        // flags. Opening a missing file for reading ends in FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // A null name, or a name with no extension, gives no known type and falls back to the
        // generic byte stream. Lowercasing lets Contrato.PDF match pdf.
        String extension = name == null ? "" : MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        // With no projection the cursor offers the display name and the size. Any other requested
        // column stays null.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        // One row is always returned, even for a missing file, whose length reads as 0.
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
