/*
 * Exports and imports the app's SQLite records and photos. backup reads four tables in one
 * transaction into a JSON object of row arrays. It writes that JSON and each photo into a zip at a
 * content Uri, then adds a manifest of SHA-256 hex sums. restore stages the zip's entries in a
 * cache directory under name and size limits, checks every sum, then inserts rows in TABLES order
 * and moves photos into place in one transaction, but only while Book.ready() is false. csv writes
 * a flat spreadsheet of items joined to their slots.
 */
package dev.sellero.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Archive {
    /**
     * backup and restore both index this array by position: 0 gets replace-on-conflict inserts and
     * 3 is treated as the photo table, so reordering it breaks both.
     */
    static final String[] TABLES = {"settings", "slots", "items", "photos"};
    /**
     * Rows are stored as bare JSON arrays in exactly this column order, with no names, so changing
     * a list changes the backup layout; restore rejects rows whose length differs.
     */
    static final String[][] COLS = {
            {"k", "v"},
            {"id", "day", "tag", "variant", "title", "due", "optional", "version", "snooze", "fired"},
            {"id", "slot", "kind", "title", "detail", "state", "actual", "edited"},
            {"id", "item", "stamp"}};

    /**
     * Reads in 32 KiB chunks so large photos never sit in memory whole; each byte becomes two
     * lowercase hex digits, giving 64 characters.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
        return hex.toString();
    }

    static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Deletes only direct children before the directory itself, which suffices because restore
     * stages files flat.
     */
    static void remove(File directory) {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
        directory.delete();
    }

    static String backup(Context context, Uri uri) throws Exception {
        Book book = Book.of(context);
        JSONObject tables = new JSONObject(), sums = new JSONObject();
        List<String> photos = new ArrayList<>();
        SQLiteDatabase database = book.getWritableDatabase();
        // Holding one transaction across all four reads makes the exported tables a consistent
        // snapshot.
        database.beginTransaction();
        try {
            for (int table = 0; table < TABLES.length; table++) {
                JSONArray rows = new JSONArray();
                try (Cursor cursor = book.rows("SELECT " + String.join(",", COLS[table]) + " FROM " + TABLES[table])) {
                    while (cursor.moveToNext()) {
                        JSONArray row = new JSONArray();
                        for (int column = 0; column < COLS[table].length; column++)
                            row.put(cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(column) : cursor.getString(column));
                        rows.put(row);
                        // Column 0 of photos is the id, which also names the image file on disk
                        // and in the zip.
                        if (table == 3) photos.add(cursor.getString(0));
                    }
                }
                tables.put(TABLES[table], rows);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The JSON goes to a temporary file only so digest(File) can hash it; the zip gets the
        // same bytes, so the sums match.
        File temporary = File.createTempFile("journal", ".json", context.getCacheDir());
        try {
            byte[] data = tables.toString().getBytes("UTF-8");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            }
            sums.put("data.json", digest(temporary));
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                    context.getContentResolver().openOutputStream(uri, "wt")))) {
                entry(zip, "data.json", data);
                for (String photo : photos) {
                    File file = Pictures.file(context, "photos", photo);
                    String name = "images/" + photo + ".jpg";
                    sums.put(name, digest(file));
                    zip.putNextEntry(new ZipEntry(name));
                    try (InputStream input = new FileInputStream(file)) {
                        // 64L << 20 is 64 MiB, passed to Pictures.copy as its limit.
                        Pictures.copy(input, zip, 64L << 20);
                    }
                    zip.closeEntry();
                }
                // The manifest is written last and does not list its own sum, which is why restore
                // skips it when verifying.
                entry(zip, "manifest.json", new JSONObject().put("format", 1).put("sha256", sums).toString().getBytes("UTF-8"));
            }
            return "已备份 " + tables.getJSONArray("items").length() + " 项安排、" + photos.size() + " 张照片";
        } finally {
            temporary.delete();
        }
    }

    static String restore(Context context, Uri uri) throws Exception {
        Book book = Book.of(context);
        // Checked again inside the insert transaction, because the database could become ready
        // while staging runs.
        if (book.ready()) throw new IOException("请在未建立方案的设备恢复，已有记录将保留");
        File staging = new File(context.getCacheDir(), "restore-" + Book.uid());
        staging.mkdir();
        Map<String, File> entries = new HashMap<>();
        List<File> images = new ArrayList<>();
        boolean complete = false;
        try {
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(uri)))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    // Only data.json, manifest.json, or images/ plus 36 lowercase hex-or-hyphen
                    // characters pass; duplicate names and more than 4000 earlier entries also
                    // abort. Staged files get generated names (entry0, entry1…), so zip names
                    // never become paths.
                    if (!name.matches("images/[a-f0-9-]{36}\\.jpg") && !name.equals("data.json") && !name.equals("manifest.json") || entries.containsKey(name) || entries.size() > 4000)
                        throw new IOException("备份目录异常");
                    File file = new File(staging, "entry" + entries.size());
                    try (OutputStream output = new FileOutputStream(file)) {
                        // Per-entry limits are 32 MiB for images and 8 MiB otherwise; the running
                        // total is checked after each entry against 2048 MiB.
                        total += Pictures.copy(zip, output, name.startsWith("images/") ? 32L << 20 : 8 << 20);
                    }
                    if (total > 2048L << 20) throw new IOException("备份超出大小限制");
                    entries.put(name, file);
                }
            }
            JSONObject manifest = new JSONObject(Book.read(new FileInputStream(entries.get("manifest.json")), 8 << 20));
            if (manifest.getInt("format") != 1) throw new IOException("备份版本不支持");
            JSONObject sums = manifest.getJSONObject("sha256");
            // Every staged entry except the manifest must match its listed sum; a name absent from
            // sums makes getString throw. Photos listed only in data.json are caught later, when
            // their staged file is missing.
            for (String name : entries.keySet())
                if (!name.equals("manifest.json") && !digest(entries.get(name)).equals(sums.getString(name)))
                    throw new IOException("文件校验失败");
            JSONObject tables = new JSONObject(Book.read(new FileInputStream(entries.get("data.json")), 8 << 20));
            SQLiteDatabase database = book.getWritableDatabase();
            database.beginTransaction();
            try {
                if (book.ready()) throw new IOException("已有方案");
                for (int table = 0; table < TABLES.length; table++) {
                    JSONArray rows = tables.getJSONArray(TABLES[table]);
                    for (int index = 0; index < rows.length(); index++) {
                        JSONArray row = rows.getJSONArray(index);
                        if (row.length() != COLS[table].length) throw new IOException("记录格式错误");
                        ContentValues values = new ContentValues();
                        for (int column = 0; column < row.length(); column++) {
                            Object value = row.get(column);
                            // Mirrors backup's typing: numbers are put as long, everything else as
                            // string.
                            if (value instanceof Number) {
                                values.put(COLS[table][column], ((Number) value).longValue());
                            } else {
                                values.put(COLS[table][column], row.getString(column));
                            }
                        }
                        // Settings rows replace an existing key; the other tables throw on any
                        // conflict, aborting the whole restore.
                        if (table == 0) database.insertWithOnConflict(TABLES[table], null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        else database.insertOrThrow(TABLES[table], null, values);
                        if (table == 3) {
                            String photo = row.getString(0);
                            File source = entries.get("images/" + photo + ".jpg");
                            File destination = Pictures.file(context, "photos", photo);
                            // The staged file is moved rather than copied, and an existing
                            // destination is never overwritten; images records each move so a
                            // rollback can undo it.
                            if (source == null || destination.exists() || !source.renameTo(destination))
                                throw new IOException("图片恢复失败");
                            images.add(destination);
                        }
                    }
                }
                // The restored rows themselves must leave the book ready, otherwise nothing is
                // committed.
                if (!book.ready()) throw new IOException("缺少开始日期");
                book.today();
                // Written after the restored settings, so these two keys never keep the backup's
                // values.
                book.put("armed", "");
                book.put("wxStatus", "尚未配置");
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // The restored rows are committed, so the moved images must stay even if rescheduling fails
            complete = true;
            Bell.sync(context);
            return "恢复完成，共 " + images.size() + " 张照片";
        } finally {
            // Without a commit the rows were rolled back, so the photos moved for them are deleted
            // too; the staging directory is always removed.
            if (!complete) for (File image : images) image.delete();
            remove(staging);
        }
    }

    static String csv(Context context, Uri uri) throws Exception {
        Book book = Book.of(context);
        int rows = 0;
        try (Writer output = new OutputStreamWriter(context.getContentResolver().openOutputStream(uri, "wt"), "UTF-8");
             Cursor cursor = book.rows("SELECT s.day,s.title,i.title,i.detail,s.due,i.state,i.actual,(SELECT COUNT(*) FROM photos WHERE item=i.id) FROM items i JOIN slots s ON s.id=i.slot ORDER BY s.day,s.due,i.rowid")) {
            // The leading byte order mark lets spreadsheet programs detect UTF-8; lines end in
            // CRLF.
            output.write("\ufeff方案日,时段,项目,方案快照,计划时间,状态,实际时间,照片数\r\n");
            while (cursor.moveToNext()) {
                for (int column = 0; column < 8; column++) {
                    if (column > 0) output.write(",");
                    String value = cursor.getString(column);
                    if (column == 4 || column == 6)
                        value = cursor.getLong(column) == 0 ? "" : Instant.ofEpochMilli(cursor.getLong(column)).atZone(book.zone()).toLocalDateTime().toString();
                    // Any state other than done or pending is shown as skipped.
                    if (column == 5) value = value.equals("done") ? "已完成" : value.equals("pending") ? "未记录" : "已跳过";
                    // Keep spreadsheets from treating cell text as a formula
                    if (value.matches("^[=+@\\-].*")) value = "'" + value;
                    // Every cell is quoted, with inner quotes doubled, so commas and line breaks
                    // stay inside the cell.
                    output.write("\"" + value.replace("\"", "\"\"") + "\"");
                }
                output.write("\r\n");
                rows++;
            }
        }
        return "已导出 " + rows + " 项安排";
    }
}
