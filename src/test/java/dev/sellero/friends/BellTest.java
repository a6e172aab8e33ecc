/*
 * Exercises reminders through Robolectric's shadows of the alarm, notification, job and widget
 * services. The calendar starts two days before TodayTest.TODAY with the clock at 08:00, so the
 * tests run on plan day 3. Setup starts a PushService, puts its address in the friends.push system
 * property, installs AndroidKeyStore, makes every media source report 4000 ms, sets the alarm
 * stream volume to 5 and arms the first alarm with Bell.sync. ring moves the clock to the armed
 * alarm and fires it. The tests then press the ring's buttons, run the job that sends the push
 * message, reboot, or place the tile.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import java.time.Clock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.AndroidKeyStore;
import stubs.PushService;

/** Reminders as the system delivers them: alarms, the ring, its two buttons, boot, and the home-screen tile. */
@RunWith(RobolectricTestRunner.class)
public class BellTest {
    Context context = RuntimeEnvironment.getApplication();
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    NotificationManager notes = context.getSystemService(NotificationManager.class);
    Book book; PushService push;

    @Before public void open() throws Exception {
        book = Ui.calendar(TodayTest.PLAN, TodayTest.TODAY.minusDays(2), TodayTest.TODAY.atTime(8, 0));
        push = new PushService(); System.setProperty("friends.push", push.address()); AndroidKeyStore.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        Bell.sync(context);
    }

    @After public void stop() { push.stop(); }

    /**
     * Slot ids are looked up on day 3, today's plan day.
     */
    String slot(String tag) { return book.scalar("SELECT id FROM slots WHERE day=3 AND tag=?", "", tag); }

    /** Moves the clock to the armed alarm's time and lets it go off, until it has rung. */
    Notification ring(String slot) throws Exception {
        // The trigger time is read before firing, so the clock can be fixed to exactly that
        // instant.
        long at = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        Timing.clock = Clock.fixed(java.time.Instant.ofEpochMilli(at), Ui.ZONE);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        // The notification id is the slot id's hashCode; the wait ends only once the notification
        // is posted and Bell.report says the player has started.
        Ui.until("ring", () -> shadowOf(notes).getNotification(slot.hashCode()) != null && Bell.report(context).contains("播放器已启动"));
        return shadowOf(notes).getNotification(slot.hashCode());
    }

    @Test public void aRingShowsTwoButtonsPlaysAndQueuesTheWeChatReminderWhichTheDoneButtonCloses() throws Exception {
        push.user("abcdefghijklmnop1234"); MessengerJob.token(context, "abcdefghijklmnop1234");
        Notification shown = ring(slot("cup0"));
        assertEquals("第 3 天 · 早杯", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已喝", shown.actions[0].title.toString()); assertEquals("稍后", shown.actions[1].title.toString());

        // The job id is the slot id's hashCode masked with 0x7fffffff, which clears the sign bit
        // so the id is never negative.
        Ui.run(Robolectric.buildService(MessengerJob.class).create().get(),
                context.getSystemService(JobScheduler.class).getPendingJob(slot("cup0").hashCode() & 0x7fffffff));
        assertEquals("饮用记录时间到了。", push.messages.get(0).getString("content"));
        assertEquals("渠道已受理，请在微信核对", book.get("wxStatus", ""));

        // actions[0] is the done button: sending its intent marks the item done and closes the
        // notification, and the armed slot moves on to bed.
        shown.actions[0].actionIntent.send();
        Ui.until("done", () -> book.scalar("SELECT state FROM items WHERE slot=?", "", slot("cup0")).equals("done"));
        Ui.until("closed", () -> shadowOf(notes).getNotification(slot("cup0").hashCode()) == null);
        assertEquals(slot("bed"), book.get("armed", ""));
    }

    @Test public void theLaterButtonSnoozesByTheIntervalAndABootArmsAgain() throws Exception {
        book.put("snooze", "15");
        // Skipping cup0 and syncing again makes bed the armed slot, so ring fires bed.
        book.mark(book.scalar("SELECT id FROM items WHERE slot=?", "", slot("cup0")), "skipped", 0); Bell.sync(context);
        ring(slot("bed")).actions[1].actionIntent.send();
        // With snooze set to 15, the new trigger is now plus 900,000 ms; ring fixed the clock, so
        // the value is exact.
        long later = Timing.now() + 15 * 60_000;
        Ui.until("snoozed", () -> shadowOf(alarms).peekNextScheduledAlarm() != null && shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() == later);
        // The snooze time is stored on the slot row as text, and after the boot below the alarm
        // comes back at that same time.
        assertEquals(later + "", book.scalar("SELECT snooze FROM slots WHERE id=?", "", slot("bed")));

        // Cancelling empties the alarm schedule, so only the boot broadcast can arm it again.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.until("armed after boot", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(later, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void aPlacedTileShowsTheNextSlotAndItsTapOpensThatDay() {
        // At 23:50 on day 3 the next slot is day 4's cup0 at 09:00, as the tile text below shows.
        Timing.clock = Clock.fixed(TodayTest.TODAY.atTime(23, 50).atZone(Ui.ZONE).toInstant(), Ui.ZONE);
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(context));
        View tile = widgets.getViewFor(widgets.createWidget(Tile.class, R.layout.widget));
        assertEquals("第 4 天 · 早杯", ((TextView) tile.findViewById(R.id.tileTitle)).getText().toString());
        assertEquals("03/13 09:00  温水 200 ml", ((TextView) tile.findViewById(R.id.tileBody)).getText().toString());
        tile.findViewById(R.id.tile).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Home home = Robolectric.buildActivity(Home.class, open).setup().get();
        // The tap's intent opens Home on day 4 and on tab 0.
        assertEquals(4, home.day); assertEquals(0, home.tab);
        assertTrue(Ui.text(home.body).contains("第 4 / 5 天"));
    }
}
