/*
 * Each test starts from TodayTest.open(), with the clock fixed at 08:00 on day 3 of
 * TodayTest.PLAN, and then opens the settings tab. It drives the tab through Ui and checks three
 * things: the values stored in home.book, the alarms held by Robolectric's AlarmManager shadow,
 * and the dialogs or toasts that appear. The test-ring case moves Timing.clock forward itself
 * before firing the alarm, so the delay in the report comes from that shift.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.media.AudioManager;

import java.time.Clock;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The settings tab: the bell, snooze and sound settings, the test ring and the push token's rule. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Home home; AlarmManager alarms;

    /**
     * The tab click must come last, because it is what makes home.body show the settings rows that
     * the tests find by their label text.
     */
    @Before public void open() throws Exception {
        home = TodayTest.open();
        alarms = home.getSystemService(AlarmManager.class);
        Ui.click(home.nav, "设置");
    }

    @Test public void theBellSwitchSnoozeAndSoundSettingsTakeEffect() {
        // With the clock at 08:00, the earliest pending slot is the 09:00 cup0 rule. Its bed slot
        // falls at 00:30 the next morning, so the next alarm must trigger at 09:00 today in the
        // default zone.
        assertEquals(TodayTest.TODAY.atTime(9, 0).atZone(Ui.ZONE).toInstant().toEpochMilli(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // Turning the bell off stores "0" under bell and leaves the shadow with no alarm to peek.
        Ui.click(home.body, "到点提醒");
        assertEquals("0", home.book.get("bell", "")); assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(Ui.text(home.body).contains("到点提醒   已关闭"));
        // A second click turns the bell back on; only that some alarm exists is checked, not its
        // time.
        Ui.click(home.body, "到点提醒");
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Item 3 of the snooze list is expected to store "30"; the index depends on the app's list
        // order.
        Ui.click(home.body, "稍后间隔"); Ui.item(Ui.dialog("稍后提醒"), 3);
        assertEquals("30", home.book.get("snooze", ""));
        // Switching off the separate alarm sound makes Bell.sound false and changes the row's
        // summary to system notifications only.
        Ui.click(home.body, "独立闹钟音");
        assertFalse(Bell.sound(home)); assertTrue(Ui.text(home.body).contains("独立闹钟音  ·  仅系统通知"));
        Ui.click(home.body, "锁屏没有响？");
        assertTrue(String.valueOf(shadowOf(Ui.dialog("提醒排查")).getMessage()).contains("准点提醒"));
    }

    /**
     * The test alarm is picked out by its trigger time, because the 09:00 reminder alarm is
     * scheduled as well.
     */
    @Test public void theTestRingFiresThroughItsAlarmPlaysAndIsReported() throws Exception {
        // Every media source reports a 4000 ms length and no preparation delay, so the player can
        // start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        home.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        long now = Timing.now();
        Ui.click(home.body, "30 秒后锁屏试响"); Ui.toast("已安排试响");
        // Timing.now() is the fixed 08:00, so the test alarm sits exactly 30 000 ms later; get()
        // throws if no alarm matches.
        ScheduledAlarm test = shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> alarm.getTriggerAtMs() == now + 30_000).findFirst().get();
        // The clock moves 32 s past the click, 2 s after the trigger time; that gap is the "偏差 2
        // 秒" checked at the end.
        Timing.clock = Clock.offset(Timing.clock, Duration.ofSeconds(32));
        // Sending the stored PendingIntent stands in for the system firing the alarm.
        test.operation.send();
        NotificationManager notes = home.getSystemService(NotificationManager.class);
        // Ui.until idles the main looper and polls for up to 20 s until both the test notification
        // is posted and the report says the player started.
        Ui.until("test ring", () -> shadowOf(notes).getNotification(Bell.TEST_ID) != null && Bell.report(home).contains("播放器已启动"));
        Ui.click(home.body, "刷新试响记录");
        // The whole page text is passed as the assertion message, so a failure shows what the page
        // held.
        assertTrue(Ui.text(home.body), Ui.text(home.body).contains("系统已触发，偏差 2 秒"));
    }

    @Test public void aPushTokenOfTheWrongLengthIsRefused() {
        // "short1234" has nine characters, a length the binding dialog refuses with a toast, and
        // messenger reminders must stay disabled.
        Ui.click(home.body, "绑定微信提醒");
        Ui.answer(Ui.dialog("绑定微信辅助提醒"), "short1234");
        Ui.toast("请核对 Token");
        assertFalse(MessengerJob.enabled(home));
    }
}
