/*
 * Each test starts from Ui.fresh() and a new Home, under the real clock, on the first screen. From
 * there the calendar is set up either by hand or by importing a plan file. Choices go through the
 * app's dialogs and pickers via Ui. Results are read back from home.book, partly by SQL on its
 * slots and items tables, and from home.template, which holds the chosen plan text.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Setting up a calendar on the first screen, by hand or from a plan file. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    Home home;

    /**
     * fresh() closes and drops the Book instance left by an earlier test and restores the system
     * clock before this Home is built.
     */
    @Before public void open() { Ui.fresh(); home = Robolectric.buildActivity(Home.class).setup().get(); }

    @Test public void aManualPlanWithAStartDayAndAnEveningBedtimeBuildsTheCalendar() {
        Ui.click(home.body, "自己设置饮用时间");
        // The three texts fill the dialog's fields in order: 5 days, two daily times separated by
        // a full-width comma, and one note.
        Ui.answer(Ui.dialog("每天重复的提醒"), "5", "08:00，20:00", "温水 200 ml");
        LocalDate first = home.start.plusDays(2);
        // The start row is found by its ISO date text, then moved two days later through the date
        // picker.
        Ui.click(home.body, home.start.toString()); Ui.date(first);
        // The bedtime defaults to 00:30 on the next day; item 0 of the question plus 23:15 makes
        // it a same-day bedtime.
        Ui.click(home.body, "次日 00:30"); Ui.item(Ui.dialog("就寝属于哪一天？"), 0); Ui.time(23, 15);
        // Ui.click fails unless a row now starts with the same-day 23:15 label, so this checks the
        // new bedtime's display.
        Ui.click(home.body, "当日 23:15");
        Ui.click(home.body, "确认建立日历"); Ui.answer(Ui.dialog("确认建立日历？"));
        Ui.dialog("日历已建立");
        assertEquals(first, home.book.start()); assertEquals(5, home.book.duration());
        // 5 days × 2 daily times gives 10 slots.
        assertEquals("10", home.book.scalar("SELECT COUNT(*) FROM slots", ""));
        assertEquals("温水 200 ml", home.book.scalar("SELECT detail FROM items LIMIT 1", ""));
        // Offset "0" marks a same-day bedtime; Ui.calendar passes 1 for its next-morning 00:30.
        assertEquals("23:15", home.book.get("bed", "")); assertEquals("0", home.book.get("offset", ""));
        // Day 2 is first + 1 day, so its 20:00 slot, tagged cup1, is due at 20:00 on that date in
        // the default zone.
        assertEquals(first.plusDays(1).atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                Long.parseLong(home.book.scalar("SELECT due FROM slots WHERE day=2 AND tag='cup1'", "")));
    }

    @Test public void aManualPlanNeedsDaysTimesAndANote() {
        Ui.click(home.body, "自己设置饮用时间");
        // 400 days is outside 1–365 and is refused.
        Ui.answer(Ui.dialog("每天重复的提醒"), "400", "08:00", "温水");
        Ui.toast("请填 1–365 天");
        Ui.click(home.body, "自己设置饮用时间");
        // 7 days is in range, but "8:00" lacks a two-digit hour; the refusal toast is expected to
        // begin with the same text.
        Ui.answer(Ui.dialog("每天重复的提醒"), "7", "8:00", "温水");
        Ui.toast("请填 1–365 天");
        // Neither refusal may leave a template chosen.
        assertEquals("", home.template);
    }

    @Test public void aPlanFileWithoutRulesIsRefusedAndOneWithRulesIsChosen() throws Exception {
        // The first plan has a format but no rules; the second is CloudTest.PLAN.
        for (String plan : new String[]{"{\"format\":1}", CloudTest.PLAN}) {
            File file = new File(home.getCacheDir(), "plan.json");
            Files.write(file.toPath(), plan.getBytes(StandardCharsets.UTF_8));
            Ui.click(home.body, "导入本机方案文件");
            Intent asked = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
            // The ACTION_OPEN_DOCUMENT request is answered directly with RESULT_OK and a file URI,
            // standing in for the system picker.
            shadowOf(home).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // Comparing with == works because, on the second pass, plan is the CloudTest.PLAN
            // object itself.
            if (plan == CloudTest.PLAN) Ui.toast("已选择模板"); else Ui.dialog("操作未完成");
            assertEquals(plan == CloudTest.PLAN ? plan : "", home.template);
        }
        assertTrue(Ui.text(home.body), Ui.text(home.body).contains("确认建立日历"));
    }
}
