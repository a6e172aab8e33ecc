/*
 * Pushes the local journal's changed or photo-bearing items to the cloud "journal" endpoint as a
 * background job. queue schedules one persisted job under a fixed id, and onStartJob runs push on
 * a worker thread, asking for a retry when it throws. push checks the settings and builds one JSON
 * entry per qualifying item. It skips entries identical to the stored "sent." snapshot, then sends
 * each remaining entry and uploads every photo the server lists as needed. The snapshot is
 * recorded only after that entry's uploads succeed, and a token change or push switch-off midway
 * stops the run.
 */
package dev.sellero.friends;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalJob extends JobService {
    /**
     * Scheduling again with this same id replaces the pending job instead of adding a second one.
     */
    static final int JOB = 94185;

    static SharedPreferences prefs(Context context) { return Profiles.prefs(context, "account"); }

    /**
     * Does nothing unless push is enabled and a token is stored; a scheduling failure is reported
     * through the "status" preference instead of being thrown.
     */
    static void queue(Context context) {
        SharedPreferences p = prefs(context);
        if (!p.getBoolean("push", false) || Profiles.account(context).getString("token", "").isEmpty()) return;
        try {
            JobScheduler s = context.getSystemService(JobScheduler.class);
            s.schedule(new JobInfo.Builder(JOB, new ComponentName(context, JournalJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(1200).setPersisted(true)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (Exception e) { p.edit().putString("status", "调度失败，请手动同步").apply(); }
    }

    /**
     * Returning true keeps the job open while the thread works; jobFinished with retry true lets
     * the scheduler apply the 30 s exponential backoff.
     */
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            boolean retry = false;
            try { push(this); } catch (Exception e) { retry = true; }
            jobFinished(params, retry);
        }).start();
        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again if the system stops it early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    /**
     * Being static synchronized, only one push runs at a time. It returns a status message and
     * throws only when the token is still the same one it started with.
     */
    static synchronized String push(Context context) throws Exception {
        SharedPreferences account = Profiles.account(context), p; Book b;
        String token;
        // The settings and book are read while holding the Bell class lock, so this check does not
        // interleave with other code synchronized on that class.
        synchronized (Bell.class) {
            p = prefs(context); b = Book.of(context);
            String name = account.getString("name", ""); token = account.getString("token", "");
            // Besides the switch and token, the account name must equal the "bound" name and the
            // book must be ready.
            if (!p.getBoolean("push", false) || token.isEmpty() || name.isEmpty()
                    || !name.equals(account.getString("bound", "")) || !b.ready()) return "尚未启用同步或未建立日历";
        }
        try {
            ArrayList<JSONObject> items = new ArrayList<>();
            // Picks items edited at least once or having any photo, ordered by slot due time so
            // entries go out in schedule order.
            try (Cursor c = b.rows("SELECT i.id,i.title,i.state,i.actual,s.title,s.day,s.due FROM items i"
                    + " JOIN slots s ON s.id=i.slot WHERE i.edited!=0 OR EXISTS(SELECT 1 FROM photos WHERE item=i.id)"
                    + " ORDER BY s.due")) {
                while (c.moveToNext()) {
                    String id = c.getString(0); JSONArray photos = new JSONArray();
                    try (Cursor ph = b.rows("SELECT id FROM photos WHERE item=? ORDER BY stamp,id", id)) {
                        while (ph.moveToNext()) photos.put(ph.getString(0));
                    }
                    JSONObject e = new JSONObject().put("id", id).put("title", c.getString(1))
                        .put("state", c.getString(2)).put("actual", c.getLong(3))
                        .put("slot", c.getString(4)).put("day", c.getInt(5))
                        .put("date", b.start().plusDays(c.getInt(5) - 1).toString())
                        .put("time", Instant.ofEpochMilli(c.getLong(6)).atZone(b.zone()).toLocalTime().toString())
                        .put("photos", photos);
                    // Only entries that changed since the last successful send are pushed.
                    if (!e.toString().equals(p.getString("sent." + id, ""))) items.add(e);
                }
            }
            for (JSONObject e : items) {
                // Checked again before every entry so a sign-out or disable stops the loop; unsent
                // entries keep their old snapshot and go out on a later run.
                if (!token.equals(account.getString("token", "")) || !p.getBoolean("push", false)) return "同步已暂停";
                String id = e.getString("id");
                JSONObject r = Cloud.request("journal", new JSONObject().put("op", "entry").put("entry", e), token);
                // The server answers with the photo ids it still lacks; each is loaded with the
                // 960 size argument, compressed and uploaded.
                JSONArray need = r.getJSONArray("need");
                for (int i = 0; i < need.length(); i++) {
                    String pid = need.getString(i); Bitmap bm = Pictures.load(
                        Pictures.file(context, b.scope, "photos", pid), 960);
                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    try {
                        // Lower the JPEG quality step by step until the image fits the upload limit.
                        for (int q = 78; q >= 28; q -= 10) {
                            // Resetting first keeps only the current attempt's bytes; qualities
                            // run 78, 68, 58, 48, 38, 28, and if even 28 stays at or above 390000
                            // bytes that last result is still sent.
                            raw.reset(); bm.compress(Bitmap.CompressFormat.JPEG, q, raw);
                            if (raw.size() < 390000) break;
                        }
                    } finally { bm.recycle(); }
                    if (!token.equals(account.getString("token", "")) || !p.getBoolean("push", false)) return "同步已暂停";
                    Cloud.request("journal", new JSONObject().put("op", "upload").put("item", id).put("id", pid)
                        .put("image", Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP)), token);
                    // Short pauses after each upload and each entry space out consecutive
                    // requests.
                    Thread.sleep(360);
                }
                // Saving the exact JSON text is what lets the comparison above skip this entry
                // next time unless a field or photo list changes.
                p.edit().putString("sent." + id, e.toString()).apply();
                Thread.sleep(370);
            }
            String done = "已同步 · " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
            p.edit().putString("status", done).apply();
            return done;
        } catch (Exception e) {
            // If the token changed during the run, the failure is treated as a pause and is
            // neither recorded nor retried.
            if (token.equals(account.getString("token", ""))) {
                p.edit().putString("status", "待重试 · " + e.getMessage()).apply(); throw e;
            }
            return "同步已暂停";
        }
    }
}
