/*
 * Each test rebuilds a calendar of PLAN that started two days before TODAY, with the clock fixed
 * at 08:00, so the sheet opens on day 3. Tests tap through the day sheet, the action menu, the
 * week strip and the history tab via Ui. They then read state, actual time, detail and due values
 * straight from the items and slots tables. Expected instants come from at(), which turns a plan
 * day and a clock time into epoch milliseconds in the default zone. SettingsTest reuses open() and
 * TODAY.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The day sheet: marking, undo, backdating, the action menu and moving between days. */
@RunWith(RobolectricTestRunner.class)
public class TodayTest {
    /**
     * Both rules run on days 1 to 5: cup0 at a fixed 09:00, and bed, whose time "bed" takes the
     * calendar's bedtime, so changing the bedtime below moves its due time.
     */
    static final String PLAN = "{\"format\":1,\"rules\":["
            + "{\"key\":\"cup0\",\"label\":\"早杯\",\"time\":\"09:00\",\"parity\":\"all\",\"from\":1,\"to\":5,"
            + "\"actions\":[{\"key\":\"drink\",\"title\":\"饮用\",\"detail\":\"温水 200 ml\"}]},"
            + "{\"key\":\"bed\",\"label\":\"睡前\",\"time\":\"bed\",\"parity\":\"all\",\"from\":1,\"to\":5,"
            + "\"actions\":[{\"key\":\"drink\",\"title\":\"饮用\",\"detail\":\"热牛奶\"}]}]}";
    /** Day 3 of the plan, at 08:00. */
    static final LocalDate TODAY = LocalDate.of(2026, 3, 12);
    Home home;

    /** Opens the app on day 3 of PLAN at 08:00. */
    static Home open() throws Exception {
        Ui.calendar(PLAN, TODAY.minusDays(2), TODAY.atTime(8, 0));
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    @Before public void start() throws Exception { home = open(); }

    /**
     * Returns one column of the item in the slot with that plan day and tag. The column name is
     * pasted into the SQL, while day, sent as text, and tag are bound arguments.
     */
    String item(int day, String tag, String column) {
        return home.book.scalar("SELECT i." + column + " FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=? AND s.tag=?", "", day + "", tag);
    }

    /**
     * Day 3 is TODAY, so at(2, 9, 20) is 09:20 on the previous date in the default zone.
     */
    long at(int day, int hour, int minute) { return TODAY.plusDays(day - 3).atTime(hour, minute).atZone(Ui.ZONE).toInstant().toEpochMilli(); }

    /**
     * Opens the menu of the which-th "更多" button in screen order and picks item action; the
     * indices used below depend on the menu's order.
     */
    void more(int which, int action) {
        Ui.all(home.body, "更多", new ArrayList<>()).get(which).performClick();
        Ui.item(Ui.dialog("本次记录"), action);
    }

    @Test public void aMarkCanBeUndoneUntilTheBarLeavesAndPastDaysTakeTheirActualTime() {
        assertEquals(3, home.day);
        Ui.click(home.body, "确认已喝");
        // Marking on today stores the fixed clock, 08:00, as the actual time.
        assertEquals("done", item(3, "cup0", "state")); assertEquals(at(3, 8, 0) + "", item(3, "cup0", "actual"));
        // The undo button is in home.root, outside the body, on the bar shown after marking.
        Ui.click(home.root, "撤销");
        assertEquals("pending", item(3, "cup0", "state"));
        Ui.click(home.body, "确认已喝");
        assertTrue(Ui.text(home.root).contains("记录已更新"));
        // After seven idle seconds on the main looper the bar is gone, and so is undo, so the mark
        // stays done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(Ui.text(home.root).contains("记录已更新"));
        assertEquals("done", item(3, "cup0", "state"));

        // The date title, formatted like "3 月 12 日" in the China locale, opens a date picker;
        // choosing yesterday switches the sheet to day 2.
        Ui.click(home.body, TODAY.format(DateTimeFormatter.ofPattern("M 月 d 日", Locale.CHINA))); Ui.date(TODAY.minusDays(1));
        assertEquals(2, home.day);
        // On a past day, marking asks for the actual time; 09:20 on day 2 is stored as given.
        Ui.click(home.body, "补记时间"); Ui.date(TODAY.minusDays(1)); Ui.time(9, 20);
        assertEquals("done", item(2, "cup0", "state")); assertEquals(at(2, 9, 20) + "", item(2, "cup0", "actual"));
        // The next backdating applies to day 2's bed item; 23:00 today is later than the fixed
        // 08:00, so it is refused and the item stays pending.
        Ui.click(home.body, "补记时间"); Ui.date(TODAY); Ui.time(23, 0);
        Ui.toast("实际饮用时间不能晚于现在");
        assertEquals("pending", item(2, "bed", "state"));
    }

    @Test public void theActionMenuSkipsResetsEditsTheRecipeAndMovesTimes() {
        // Action 4 on the first slot skips cup0.
        more(0, 4);
        assertEquals("skipped", item(3, "cup0", "state"));
        Ui.click(home.body, "已处理时段"); Ui.click(home.body, "查看详情");
        // Confirming the detail dialog of the skipped item leads to the record menu, where item 5
        // resets it to pending.
        Ui.answer(Ui.dialog("饮用 · 已跳过")); Ui.item(Ui.dialog("本次记录"), 5);
        assertEquals("pending", item(3, "cup0", "state"));

        // Action 6 rewrites the recipe; the toast reports 3 items, days 3 to 5 of cup0, while past
        // day 2 keeps the old detail.
        more(0, 6); Ui.answer(Ui.dialog("调整这条配方"), "热水 300 ml");
        Ui.toast("已更新 3 项");
        assertEquals("温水 200 ml", item(2, "cup0", "detail")); assertEquals("热水 300 ml", item(5, "cup0", "detail"));

        // Action 7 moves cup0 to 10:30 for coming days; day 2 keeps 09:00 and day 4 becomes 10:30.
        more(0, 7); Ui.time(10, 30); Ui.answer(Ui.dialog("更新未来提醒？"));
        assertEquals(at(2, 9, 0) + "", home.book.scalar("SELECT due FROM slots WHERE day=2 AND tag='cup0'", ""));
        assertEquals(at(4, 10, 30) + "", home.book.scalar("SELECT due FROM slots WHERE day=4 AND tag='cup0'", ""));

        // On the bed slot's menu, item 0 and 22:30 make a same-day bedtime (offset "0"); day 4's
        // bed slot is then due at 21:30, one hour before it.
        more(1, 7); Ui.item(Ui.dialog("就寝属于哪一天？"), 0); Ui.time(22, 30); Ui.answer(Ui.dialog("更新未来提醒？"));
        assertEquals("22:30", home.book.get("bed", "")); assertEquals("0", home.book.get("offset", ""));
        assertEquals(at(4, 21, 30) + "", home.book.scalar("SELECT due FROM slots WHERE day=4 AND tag='bed'", ""));

        LocalDate next = TODAY.plusDays(1);
        // Week-strip cells read the weekday character, then the day of month on the next line;
        // getValue() is 1 for Monday, hence the -1 index.
        Ui.click(home.body, "一二三四五六日".charAt(next.getDayOfWeek().getValue() - 1) + "\n" + next.getDayOfMonth());
        assertEquals(4, home.day);
        // Skipping an item on a future day is refused, and the item stays pending.
        more(0, 4);
        Ui.toast("未来事项尚未开始");
        assertEquals("pending", item(4, "cup0", "state"));
    }

    @Test public void historyCountsEachDayFiltersToPhotosAndOpensADay() throws Exception {
        // Before the history tab opens, the first day-2 item is marked done at 09:05 and a photo
        // is attached to the first day-1 item, both directly.
        home.book.mark(home.book.scalar("SELECT i.id FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=2", ""), "done", at(2, 9, 5));
        Pictures.attach(home, home.book.scalar("SELECT i.id FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=1", ""),
                Uri.fromFile(Ui.image(home, 0xff2266aa, "shot.jpg")));
        Ui.click(home.nav, "记录");
        String shown = Ui.text(home.body);
        // Days 1 to 3 each list their count of marked items and photos; day 4, still in the
        // future, must not appear.
        for (String day : new String[]{"第 3 天     已记 0 项    照片 0 张", "第 2 天     已记 1 项    照片 0 张", "第 1 天     已记 0 项    照片 1 张"})
            assertTrue(shown, shown.contains(day));
        assertFalse(shown, shown.contains("第 4 天"));
        // The photo filter drops day 2, which has a mark but no photo.
        Ui.click(home.body, "只看有照片");
        shown = Ui.text(home.body);
        assertFalse(shown, shown.contains("第 2 天")); assertTrue(shown, shown.contains("第 1 天"));
        // Opening a day from history returns to tab 0 showing that day.
        Ui.click(home.body, "第 1 天");
        assertEquals(0, home.tab); assertEquals(1, home.day);
    }
}
