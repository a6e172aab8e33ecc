/*
 * Tests Timing's day and time rules and Book's calendar rules directly, without the UI, around DAY
 * in Ui.ZONE. at turns DAY plus some days and a wall time into epoch milliseconds, the form in
 * which due times are stored. Calendars come from Ui.calendar with a start day and a clock time,
 * and next reads the first row of Book.next as id@due.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: plan days and reminder times, the calendar's setup, the next reminder and snoozing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final LocalDate DAY = LocalDate.of(2026, 3, 10);

    long at(int plusDays, int hour, int minute) { return DAY.plusDays(plusDays).atTime(hour, minute).atZone(Ui.ZONE).toInstant().toEpochMilli(); }

    @Test public void planDaysCountFromOneAndTheBedtimeReminderComesAnHourEarlyOnItsDay() {
        // Days count from 1: DAY is day 1, and DAY plus one month and a day lies 32 days later, so
        // it is day 33.
        assertEquals(1, Timing.day(DAY, DAY)); assertEquals(33, Timing.day(DAY, DAY.plusMonths(1).plusDays(1)));
        // A 00:30 time with the flag true and the last argument 1 lands at 23:30 on DAY itself,
        // and 23:00 with 0 lands at 22:00, an hour early in both cases.
        assertEquals(at(0, 23, 30), Timing.time(DAY, "00:30", Ui.ZONE, true, 1));
        assertEquals(at(0, 22, 0), Timing.time(DAY, "23:00", Ui.ZONE, true, 0));
        // With the flag false, the time is used as written.
        assertEquals(at(0, 9, 0), Timing.time(DAY, "09:00", Ui.ZONE, false, 1));
        // Day 3 is odd and within 1 to 5, day 4 is even, and day 6 lies past 5 even under all.
        assertTrue(Timing.applies(3, 1, 5, "odd")); assertFalse(Timing.applies(4, 1, 5, "odd")); assertFalse(Timing.applies(6, 1, 5, "all"));
    }

    @Test public void aCalendarIsBuiltWholeOrNotAtAllAndOnlyOnce() throws Exception {
        Ui.fresh(); Book book = Book.of(RuntimeEnvironment.getApplication());
        // A weekly parity on the bed rule is refused, and no slot is written.
        try { book.initialize(TodayTest.PLAN.replace("\"time\":\"bed\",\"parity\":\"all\"", "\"time\":\"bed\",\"parity\":\"weekly\""), DAY, "00:30", 1); fail("bad rule taken"); }
        catch (java.io.IOException refused) { assertEquals("日期规则错误", refused.getMessage()); }
        assertFalse(book.ready()); assertEquals("0", book.scalar("SELECT COUNT(*) FROM slots", ""));
        book.initialize(TodayTest.PLAN, DAY, "00:30", 1);
        try { book.initialize(TodayTest.PLAN, DAY.plusDays(1), "00:30", 1); fail("built twice"); }
        catch (java.io.IOException refused) { assertEquals("当前设备已有方案", refused.getMessage()); }
        assertEquals(DAY, book.start()); assertEquals("10", book.scalar("SELECT COUNT(*) FROM slots", ""));
    }

    String next(Book book) {
        // Column 0 is the slot id and column 2 its due time; an empty cursor gives an empty
        // string.
        try (Cursor row = book.next(Timing.now())) { return row.moveToFirst() ? row.getString(0) + "@" + row.getLong(2) : ""; }
    }

    @Test public void theNextReminderSkipsOptionalAndHandledSlotsAndASnoozeNeedsTheCurrentVersion() throws Exception {
        // Adds an optional tea rule at 08:30; although it falls due before cup0, it never becomes
        // the next reminder.
        Book book = Ui.calendar(TodayTest.PLAN.replace("{\"key\":\"bed\"", "{\"key\":\"tea\",\"label\":\"茶\",\"time\":\"08:30\",\"optional\":true,"
                + "\"parity\":\"all\",\"from\":1,\"to\":5,\"actions\":[{\"key\":\"drink\",\"title\":\"饮用\",\"detail\":\"绿茶\"}]},{\"key\":\"bed\""),
                DAY, DAY.atTime(8, 0));
        String cup = book.scalar("SELECT id FROM slots WHERE day=1 AND tag='cup0'", ""), bed = book.scalar("SELECT id FROM slots WHERE day=1 AND tag='bed'", "");
        assertEquals(cup + "@" + at(0, 9, 0), next(book));
        // A snooze names the slot version: the first snooze with version 1 succeeds, a second with
        // the same version is refused, and the next reminder keeps the 10:00 time.
        assertTrue(book.snooze(cup, 1, at(0, 10, 0)));
        assertFalse(book.snooze(cup, 1, at(0, 11, 0)));
        assertEquals(cup + "@" + at(0, 10, 0), next(book));
        book.mark(book.scalar("SELECT id FROM items WHERE slot=?", "", cup), "done", Timing.now());
        // Once the item is done, even the current version cannot snooze the slot, and the next
        // reminder moves to bed at 23:30.
        assertFalse(book.snooze(cup, Integer.parseInt(book.scalar("SELECT version FROM slots WHERE id=?", "", cup)), at(0, 12, 0)));
        assertEquals(bed + "@" + at(0, 23, 30), next(book));
    }

    @Test public void aDraftReplacesOnlyUntouchedSlotsFromToday() throws Exception {
        // The clock is at 08:00 on day 2, so day 1 is past and day 2's slots are today's.
        Book book = Ui.calendar(TodayTest.PLAN, DAY, DAY.plusDays(1).atTime(8, 0));
        book.mark(book.scalar("SELECT i.id FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=2 AND s.tag='bed'", ""), "skipped", 0);
        // The draft moves cup0 to 09:45 and extends the plan to day 6.
        book.applyDraft(new JSONObject(TodayTest.PLAN.replace("09:00", "09:45").replace("\"to\":5", "\"to\":6")));
        assertEquals(at(0, 9, 0) + "", book.scalar("SELECT due FROM slots WHERE day=1 AND tag='cup0'", ""));
        assertEquals(at(1, 9, 45) + "", book.scalar("SELECT due FROM slots WHERE day=2 AND tag='cup0'", ""));
        assertEquals("skipped", book.scalar("SELECT i.state FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=2 AND s.tag='bed'", ""));
        // Six days now make 12 slots: the added day brings two more to the first 10.
        assertEquals(6, book.duration()); assertEquals("12", book.scalar("SELECT COUNT(*) FROM slots", ""));
    }
}
