/*
 * Caches each peer's photo as a 160x160 JPEG under the app cache directory, named by a SHA-256
 * hash of the normalized peer id. store decodes base64 input, downsamples, scales and writes the
 * file; load reads it back unless it is too old or too large. Both resolve the path through
 * file(), and any failure ends in a silent return or null.
 */
package br.com.dorvinex.aurachat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class AuraTouchPhotoCache {
    private static final int MAX_SOURCE_BYTES = 160000;

    private AuraTouchPhotoCache() {
    }

    private static File file(Context c, String peerId) throws Exception {
        String id = peerId == null ? "" : peerId.trim().toLowerCase(Locale.ROOT);
        if (!id.matches("@?[a-z0-9._-]{2,80}")) return null;
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(id.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff avoids sign extension, so each of the 32 digest bytes becomes exactly
        // two hex digits, making a 64-character name.
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        File dir = new File(c.getCacheDir(), "toque_photos");
        if (!dir.exists() && !dir.mkdirs()) return null;
        return new File(dir, hex + ".jpg");
    }

    public static void store(Context c, String peerId, String base64) {
        try {
            // Rejects oversized text before decoding, as a cheap first bound.
            if (base64 == null || base64.length() > 220000) return;
            File f = file(c, peerId);
            if (f == null) return;
            byte[] raw = Base64.decode(base64, Base64.DEFAULT);
            if (raw.length == 0 || raw.length > MAX_SOURCE_BYTES) return;
            // Decoded at a power-of-two fraction whose longer side is at most 320, so a small file
            // that declares huge dimensions cannot exhaust memory.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            // A 2000x1500 image gives samples 1, 2, 4, 8; at 8 the longer side is 250, so decoding
            // uses 8.
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 320) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap src = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            if (src == null) return;
            // Stretches to exactly 160x160 whatever the aspect ratio.
            Bitmap scaled = Bitmap.createScaledBitmap(src, 160, 160, true);
            // Overwriting resets the modification time that load uses for expiry.
            try (FileOutputStream out = new FileOutputStream(f)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 82, out);
            }
        } catch (Exception ignored) {}
    }

    public static Bitmap load(Context c, String peerId) {
        try {
            File f = file(c, peerId);
            if (f == null || !f.isFile() || f.length() > MAX_SOURCE_BYTES) return null;
            // Cached photos expire after 14 days.
            if (System.currentTimeMillis() - f.lastModified() > 14L * 24 * 60 * 60 * 1000) {
                f.delete();
                return null;
            }
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Exception ignored) {
            return null;
        }
    }
}
