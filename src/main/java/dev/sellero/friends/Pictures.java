/*
 * Stores journal photos on disk and serves some of them through a content provider. file() turns
 * an area, an id and the profile scope into a path. uri() builds the matching content address,
 * which resolve() checks before openFile or query touch the file. attach() imports a picture in
 * several steps: a capped raw copy goes into the camera area, load() decodes and orients it, jpg()
 * writes the photo and then a thumbnail made from that photo, and a database row links them to an
 * entry. card() renders a shareable JPEG from a stored photo.
 */
package dev.sellero.friends;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class Pictures extends ContentProvider {
    /**
     * Upper bound on the raw bytes attach() copies from a source, 64 MiB; copy() aborts once it is
     * passed.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;

    /**
     * The path segments are area then id, and the profile query carries the scope that was active
     * when the address was built, so resolve() refuses the address after the scope changes.
     */
    static Uri uri(Context context, String area, String id) {
        return new Uri.Builder().scheme("content").authority("dev.sellero.friends.pictures")
                .appendPath(area).appendPath(id)
                .appendQueryParameter("profile", Profiles.scope(context))
                .build();
    }

    static File file(Context context, String area, String id) {
        return file(context, Profiles.scope(context), area, id);
    }

    static File file(Context context, String scope, String area, String id) {
        // Only these four areas are accepted, and the id must be exactly 36 characters of
        // lowercase hex digits and hyphens, so neither value can contain a slash or a dot.
        if (!Arrays.asList("photos", "thumb", "camera", "share").contains(area)
                || !id.matches("[0-9a-f-]{36}")) throw new IllegalArgumentException("无效图片");
        // Only photos go in the files directory; thumbnails, camera imports and share cards go to
        // the cache directory.
        File root = area.equals("photos") ? context.getFilesDir() : context.getCacheDir();
        // The scope is appended to the area name, so each profile gets its own folder: photos with
        // scope _signed_out becomes photos_signed_out. mkdirs runs on every call, so callers can
        // write to the path at once.
        File dir = new File(root, area + scope);
        dir.mkdirs();
        return new File(dir, id + ".jpg");
    }

    /**
     * Maps a content address back to a file. The profile query must equal the current scope and
     * the path must have exactly two segments. Thumbnail addresses are always refused, so
     * thumbnails are never served here. file() then checks the area and id.
     */
    File resolve(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (!Profiles.scope(getContext()).equals(uri.getQueryParameter("profile"))
                || path.size() != 2 || "thumb".equals(path.get(0))) throw new IllegalArgumentException();
        return file(getContext(), uri.getQueryParameter("profile"), path.get(0), path.get(1));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the camera area may be opened for writing; any other write fails with
        // SecurityException before the path is resolved. A write open creates the file if needed
        // and truncates it.
        boolean write = mode.contains("w");
        if (write && !"camera".equals(uri.getPathSegments().get(0))) throw new SecurityException();
        return ParcelFileDescriptor.open(resolve(uri), write
                ? ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        File file = resolve(uri);
        // With no projection, the cursor reports the display name and the size; any other
        // requested column stays null in the single row.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the file in two passes. The first reads only the bounds; the second decodes a
     * subsampled bitmap, which is then scaled so its longer side is at most max and turned upright
     * by the EXIF orientation.
     */
    static Bitmap load(File file, int max) throws IOException {
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), info);
        int side = Math.max(info.outWidth, info.outHeight);
        if (side < 1) throw new IOException("无法读取这张图片");
        // The sample size doubles while the longer side still exceeds twice max. For a 4000 px
        // side and max 1920: 4000 > 3840 gives scale 2, and 2000 does not, so about 2000 px is
        // decoded.
        int scale = 1;
        while (side / scale > max * 2) scale *= 2;
        BitmapFactory.Options read = new BitmapFactory.Options();
        read.inSampleSize = scale;
        Bitmap source = BitmapFactory.decodeFile(file.getPath(), read);
        if (source == null) throw new IOException("图片解码失败");
        int mode = ExifInterface.ORIENTATION_NORMAL;
        // If the EXIF data cannot be read, the image keeps its stored orientation.
        try {
            mode = new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) { }
        Matrix matrix = new Matrix();
        // The final scale fits the longer side into max and never enlarges; in the example above,
        // 1920/2000 gives 0.96. The scale is posted before any rotate or flip, so those apply to
        // the reduced image.
        float ratio = Math.min(1f, (float) max / Math.max(source.getWidth(), source.getHeight()));
        matrix.postScale(ratio, ratio);
        switch (mode) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(-90);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1, -1);
            case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90); matrix.postScale(-1, 1); }
            case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(-90); matrix.postScale(-1, 1); }
        }
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap may return the source itself when no transform is needed, so the source is
        // recycled only when a separate result exists.
        if (result != source) source.recycle();
        return result;
    }

    /**
     * Writes JPEG at quality 85 and always recycles the bitmap, even on failure, so callers must
     * not use it afterwards.
     */
    static void jpg(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out))
                throw new IOException("照片保存失败");
        } finally { bitmap.recycle(); }
    }

    /**
     * Copies in 32 KiB chunks and returns the byte count. The running total is checked before each
     * write, so the output never holds more than limit bytes when the IOException is thrown.
     */
    static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > limit) throw new IOException("超出文件大小限制");
            output.write(buffer, 0, count);
        }
        return total;
    }

    /**
     * The order matters. The thumbnail is decoded from the saved 1920 px photo, and the row and
     * job are added only after both files exist. The raw camera copy is deleted at the end whether
     * or not the import succeeds.
     */
    static void attach(Context context, String entry, Uri source) throws Exception {
        String id = Book.uid();
        File camera = file(context, "camera", id);
        File photo = file(context, "photos", id);
        try {
            try (InputStream in = context.getContentResolver().openInputStream(source);
                    FileOutputStream out = new FileOutputStream(camera)) {
                copy(in, out, MAX_BYTES);
            }
            jpg(load(camera, 1920), photo);
            jpg(load(photo, 300), file(context, "thumb", id));
            Book.of(context).getWritableDatabase().execSQL("INSERT INTO photos VALUES(?,?,?)",
                    new Object[] {id, entry, Timing.now()});
            JournalJob.queue(context);
        } catch (Exception e) {
            // Drop the half-written photo and thumbnail before rethrowing
            photo.delete();
            file(context, "thumb", id).delete();
            throw e;
        } finally { camera.delete(); }
    }

    static Uri card(Context context, String id, String headline, String info) throws Exception {
        Bitmap photo = load(file(context, "photos", id), 1080);
        // The photo area's height follows the photo's shape at 1080 px width and is capped at
        // 1450, with 246 px added below it for three text lines. A 1080 by 810 photo gives h 810.
        int h = Math.min(1080 * photo.getHeight() / photo.getWidth(), 1450);
        Bitmap picture = Bitmap.createBitmap(1080, h + 246, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(0xfff8f5ec);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawText("", 0, 0, paint);
        // Fits the photo inside the 1080 by h box and centres it. A 540 by 1080 photo gives h 1450
        // and a ratio of about 1.343, so it is drawn about 725 px wide with equal side margins.
        float ratio = Math.min(1080f / photo.getWidth(), h / (float) photo.getHeight());
        float width = photo.getWidth() * ratio, height = photo.getHeight() * ratio;
        canvas.drawBitmap(photo, null, new RectF((1080 - width) / 2, (h - height) / 2,
                (1080 + width) / 2, (h + height) / 2), paint);
        photo.recycle();
        paint.setColor(0xff285b50);
        paint.setTextSize(31);
        canvas.drawText("饮有时   /   饮用记录", 54, h + 57, paint);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(48);
        canvas.drawText(headline, 54, h + 133, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(30);
        canvas.drawText(info, 54, h + 195, paint);
        // The card gets a fresh id in the share area, and its content address is returned for
        // openFile to serve.
        String out = Book.uid();
        jpg(picture, file(context, "share", out));
        return uri(context, "share", out);
    }
}
