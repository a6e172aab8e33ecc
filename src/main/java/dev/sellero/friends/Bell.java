/*
 * Schedules and delivers reminders for pending slots stored in Book, using one alarm at a time.
 * sync picks either a recently missed armed slot or the next row from Book.next, arms an alarm
 * that broadcasts back to this receiver, and records the slot and version in the book keys "armed"
 * and "armedV". onReceive moves the work to one background thread. There, handle checks the
 * profile scope and the slot version, applies DONE or LATER from notification buttons or posts the
 * RING notification, and then calls sync again. A TEST alarm writes its due and received times to
 * the "tone" preferences so that report can show the delay.
 */
package dev.sellero.friends;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bell extends BroadcastReceiver {
    /**
     * Channel id shared by channel(), visible() and every Notification.Builder in this class.
     */
    static final String CHANNEL = "drink_reminder_1";
    /**
     * Notification id used when show gets an empty slot, which happens only for the test ring;
     * slot notifications use slot.hashCode() instead.
     */
    static final int TEST_ID = 1777;
    /**
     * A single thread runs every received broadcast in order, so handle and play never overlap;
     * because play sleeps about 4 s, later broadcasts wait behind it.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static NotificationManager nm(Context context) { return context.getSystemService(NotificationManager.class); }

    /**
     * visible() calls this before every check, so the channel exists before its importance is
     * read.
     */
    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "饮用提醒", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("饮用时段和锁屏试响");
        channel.enableVibration(true);
        nm(context).createNotificationChannel(channel);
    }

    static boolean exact(Context context) {
        // Before Android 12 (S) exact alarms need no special permission, so this returns true;
        // from S on, AlarmManager decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    static boolean visible(Context context) {
        channel(context);
        return nm(context).areNotificationsEnabled()
                && nm(context).getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static PendingIntent open(Context context, String slot) {
        return PendingIntent.getActivity(context, 0,
                new Intent(context, Home.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .setData(new Uri.Builder().scheme("drinklog").authority("slot").appendPath(slot).build())
                        .putExtra("slot", slot),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent command(Context context, String action, String slot, int version, String key) {
        Intent intent = new Intent(context, Bell.class)
                .setAction(action)
                .setData(new Uri.Builder().scheme("drinklog").authority("action").appendPath(action)
                        .appendPath(slot).appendPath("" + version).build())
                .putExtra("slot", slot)
                .putExtra("v", version)
                .putExtra("item", key);
        // The scope travels with the button so that handle can drop it if the book's scope has
        // changed.
        intent.putExtra("profile", Profiles.scope(context));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * There is no data URI, so every RING timer is the same PendingIntent (request code 1)
     * whatever its slot; that lets sync cancel it with empty arguments. TEST uses code 2 so a test
     * never replaces the real alarm.
     */
    static PendingIntent timer(Context context, boolean test, String slot, int version) {
        Intent intent = new Intent(context, Bell.class).setAction(test ? "TEST" : "RING")
                .putExtra("slot", slot).putExtra("v", version);
        intent.putExtra("profile", Profiles.scope(context));
        return PendingIntent.getBroadcast(context, test ? 2 : 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arming again with the same PendingIntent replaces the earlier alarm. Where exact alarms are
     * allowed, an alarm clock whose show intent opens the slot is preferred; a SecurityException
     * falls back to setAndAllowWhileIdle.
     */
    static void arm(Context context, long time, PendingIntent operation, String slot) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (exact(context)) {
            try {
                alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(time, open(context, slot)), operation);
                return;
            } catch (SecurityException ignored) {
            }
        }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
    }

    /**
     * Shares the class lock with handle, which calls this while already holding it.
     */
    static synchronized void sync(Context context) {
        Book book = Book.of(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // When the book is not ready or "bell" is not "1", the single RING alarm is cancelled and
        // nothing stays armed.
        if (!book.ready() || !book.get("bell", "1").equals("1")) {
            alarms.cancel(timer(context, false, "", 0));
            book.put("armed", "");
            Tile.update(context);
            return;
        }
        String current = book.get("armed", "");
        int currentVersion = Integer.parseInt(book.get("armedV", "0"));
        long now = Timing.now();
        // Checks that the armed slot is unfired, still on the armed version, has a pending item,
        // and has an effective time MAX(due,snooze) within the last hour. For example, at now
        // 10:00 a slot due at 9:30 matches the range 9:00 to 10:00.
        boolean missedExists = !current.isEmpty() && book.scalar(
                "SELECT COUNT(*) FROM slots s WHERE id=? AND version=CAST(? AS INTEGER) "
                        + "AND fired=0 AND EXISTS(SELECT 1 FROM items i WHERE i.slot=s.id AND i.state='pending') "
                        + "AND MAX(due,snooze) BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)",
                "0", current, "" + currentVersion, "" + (now - 60 * 60_000L), "" + now).equals("1");
        if (missedExists) {
            // The armed slot fell due within the last hour without firing, so ring it right away.
            arm(context, now + 1_000L, timer(context, false, current, currentVersion), current);
            // "armed" and "armedV" are left as they are because they still name this slot.
            Tile.update(context);
            return;
        }
        // Columns read from Book.next: 0 is the slot id, 2 the alarm time, 3 the version.
        try (Cursor row = book.next(now)) {
            if (row.moveToFirst()) {
                String slot = row.getString(0);
                int version = row.getInt(3);
                arm(context, row.getLong(2), timer(context, false, slot, version), slot);
                book.put("armed", slot);
                book.put("armedV", "" + version);
            } else {
                // With no upcoming slot, the alarm is cancelled and the armed marker cleared.
                alarms.cancel(timer(context, false, "", 0));
                book.put("armed", "");
            }
        }
        Tile.update(context);
    }

    static boolean sound(Context context) { return Profiles.prefs(context, "tone").getBoolean("alarm", true); }

    static String volume(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        return "闹钟音量  " + audio.getStreamVolume(AudioManager.STREAM_ALARM) + " / "
                + audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * Stores "HH:mm:ss  message" under "last" in the tone preferences; report shows it under the
     * test line.
     */
    static void status(Context context, String message) {
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        Profiles.prefs(context, "tone").edit().putString("last", time + "  " + message).apply();
    }

    /**
     * Runs on the IO thread. At zero alarm volume it only records why nothing played.
     */
    static void play(Context context) {
        if (context.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
            status(context, "闹钟音量为零");
            return;
        }
        MediaPlayer player = null;
        try {
            player = MediaPlayer.create(context, R.raw.chime,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (player == null) {
                status(context, "无法加载提示音");
                return;
            }
            player.start();
            status(context, player.isPlaying() ? "播放器已启动 · " + volume(context) : "播放器未启动");
            // Keeps the player alive for 4.1 s before finally releases it; releasing right after
            // start would cut the chime off.
            Thread.sleep(4_100L);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the player is still released in finally.
            Thread.currentThread().interrupt();
        } catch (RuntimeException error) {
            // The notification has already been posted; a playback failure is only recorded.
            status(context, "播放失败 " + error.getClass().getSimpleName());
        } finally {
            if (player != null) player.release();
        }
    }

    /**
     * Clearing testReceived makes report show "waiting" until the new test alarm arrives 30 s
     * later.
     */
    static void test(Context context) {
        long time = Timing.now() + 30_000L;
        arm(context, time, timer(context, true, "", 0), "");
        Profiles.prefs(context, "tone").edit().putLong("testDue", time).remove("testReceived").apply();
        status(context, "已提交试响，等待系统触发");
    }

    static String report(Context context) {
        SharedPreferences preferences = Profiles.prefs(context, "tone");
        long due = preferences.getLong("testDue", 0);
        long received = preferences.getLong("testReceived", 0);
        String last = preferences.getString("last", "尚未试响");
        // With no test ever scheduled, only the last status is shown.
        if (due == 0) return last;
        // The offset is received minus due, in whole seconds with truncation. For example, due
        // 12:00:00 and received 12:00:07.9 gives 7 s, and early delivery gives a negative value.
        return "计划 " + Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM/dd HH:mm:ss"))
                + " · " + (received > 0 ? "系统已触发，偏差 " + ((received - due) / 1000) + " 秒"
                : Timing.now() > due ? "尚未收到系统触发" : "等待系统触发")
                + "\n" + last;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast open until finish runs in the finally block on the IO
        // thread.
        PendingResult result = goAsync();
        IO.execute(() -> {
            try {
                // Only handle() decides whether the chime plays, so drop any incoming flag first.
                intent.removeExtra("playChime");
                handle(context, intent);
                // A test plays regardless of the user's sound setting; a RING plays only if the
                // "alarm" preference is true, which it is by default.
                if (intent.getBooleanExtra("playChime", false)
                        && ("TEST".equals(intent.getAction()) || sound(context))) {
                    play(context);
                }
            } catch (Exception error) {
                Log.e("SelleRo", "提醒处理失败", error);
            } finally {
                result.finish();
            }
        });
    }

    /**
     * Holds the same lock as sync so that marking, snoozing and re-arming never interleave.
     */
    private static synchronized void handle(Context context, Intent intent) {
        Book book = Book.of(context);
        String action = intent.getAction();
        String slot = intent.getStringExtra("slot");
        int version = intent.getIntExtra("v", 0);

        String scope = intent.getStringExtra("profile");
        // Intents without a slot skip the scope check. A missing profile counts as "", and the
        // test timer carries slot "", so tests are scope-checked too.
        if (slot != null && !book.scope.equals(scope == null ? "" : scope)) return;

        if ("TEST".equals(action)) {
            Profiles.prefs(context, "tone").edit().putLong("testReceived", Timing.now()).apply();
            intent.putExtra("playChime", true);
            show(context, "", 0, "试响已触发", "轻点返回查看试响记录。", "");
            return;
        }
        // A broadcast with no slot extra clears the armed marker and lets sync choose again.
        if (slot == null) {
            book.put("armed", "");
            sync(context);
            return;
        }
        // Buttons from an older notification, or a timer for a superseded version or a slot with
        // nothing pending, fail this check and only re-sync.
        boolean current = book.scalar("SELECT COUNT(*) FROM slots s "
                + "WHERE id=? AND version=CAST(? AS INTEGER) "
                + "AND EXISTS(SELECT 1 FROM items i WHERE i.slot=s.id AND i.state='pending')",
                "0", slot, "" + version).equals("1");
        if (!current) {
            sync(context);
            return;
        }
        if ("DONE".equals(action)) {
            String preferred = book.primary(slot);
            String requested = intent.getStringExtra("item");
            // Marks the item only if the button's key is still the slot's primary item; if the
            // primary has changed, nothing is marked but the notification is still dismissed.
            if (!preferred.isEmpty() && preferred.equals(requested)) book.mark(preferred, "done", Timing.now());
            nm(context).cancel(slot.hashCode());
        } else if ("LATER".equals(action)) {
            // The snooze length is the book's "snooze" value in minutes, 10 by default, so the
            // slot moves to now + 600000 ms.
            book.snooze(slot, version, Timing.now() + Long.parseLong(book.get("snooze", "10")) * 60_000L);
            nm(context).cancel(slot.hashCode());
        } else if ("RING".equals(action)) {
            long now = Timing.now();
            try (Cursor row = book.rows(
                    "SELECT title,day,MAX(due,snooze),fired FROM slots WHERE id=?", slot)) {
                // Rings only if the slot has not fired, the bell is on, and now is no more than 1
                // s before the effective due time, which allows slightly early delivery.
                if (row.moveToFirst() && row.getInt(3) == 0 && book.get("bell", "1").equals("1")
                        && now >= row.getLong(2) - 1000L) {
                    // Setting fired before showing keeps a repeated RING from notifying twice and
                    // removes the slot from sync's missed check.
                    book.getWritableDatabase().execSQL("UPDATE slots SET fired=1 WHERE id=?", new Object[]{slot});
                    String preferred = book.primary(slot);
                    String detail = book.scalar(
                            "SELECT detail FROM items WHERE slot=? AND state='pending' "
                                    + "ORDER BY CASE kind WHEN 'drink' THEN 0 ELSE 1 END LIMIT 1", "打开查看", slot);
                    // Only announce slots that are less than an hour overdue.
                    if (now - row.getLong(2) < 60 * 60_000L) {
                        show(context, slot, version, "第 " + row.getInt(1) + " 天 · " + row.getString(0),
                                detail, preferred);
                        intent.putExtra("playChime", true);
                        try {
                            // MessengerJob receives the slot, the version and a time one hour
                            // after the effective due time.
                            MessengerJob.enqueue(context, slot, version, row.getLong(2) + 60 * 60_000L);
                        } catch (RuntimeException ignored) {
                            // A failed companion reminder is only recorded; the local reminder still stands.
                            book.put("wxStatus", "微信辅助提醒调度失败");
                        }
                    }
                }
            }
        }
        // Every slot action ends here so the next alarm is armed from the updated rows.
        sync(context);
    }

    /**
     * An empty slot means the test notification: it gets no buttons and uses TEST_ID.
     */
    static void show(Context context, String slot, int version, String title, String body, String key) {
        // When notifications are hidden, only the status is recorded; handle still sets playChime
        // for a RING, so the chime can sound without a visible notification.
        if (!visible(context)) {
            status(context, "已触发，通知权限未开启");
            return;
        }
        status(context, "提醒已触发");
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.bell_icon).setContentTitle(title)
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open(context, slot))
                .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true);
        if (!slot.isEmpty()) {
            // The DONE button appears only when there is a primary item key to confirm.
            if (!key.isEmpty()) {
                builder.addAction(new Notification.Action.Builder(null, "已喝",
                        command(context, "DONE", slot, version, key)).build());
            }
            builder.addAction(new Notification.Action.Builder(null, "稍后",
                    command(context, "LATER", slot, version, "")).build());
        }
        try {
            // slot.hashCode() matches the id that DONE and LATER cancel.
            nm(context).notify(slot.isEmpty() ? TEST_ID : slot.hashCode(), builder.build());
        } catch (SecurityException ignored) {
            status(context, "系统禁止显示通知");
        }
    }
}
