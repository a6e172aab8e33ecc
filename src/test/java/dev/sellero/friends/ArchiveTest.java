/*
 * Drives backup, restore and CSV export through the settings tab of a running Home activity, and
 * answers each system file request with a file in the cache folder. Setup marks one day-2 item
 * done a day early and attaches a photo, so every archive carries a changed state and a photo.
 * newPhone then deletes the journal database and that photo file while keeping the clock, and
 * builds a new Home, so a restore meets an empty device.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Backup, restore and CSV export from the settings tab and the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    Home home; String item, photo;

    @Before public void open() throws Exception {
        home = TodayTest.open(); Book book = home.book;
        // The day-2 cup0 item is the row that the CSV test later expects to find done with one
        // photo.
        item = book.scalar("SELECT i.id FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=2 AND s.tag='cup0'", "");
        // Marked 86,400,000 ms (one day) before now, so the actual time in its CSV row differs
        // from the planned time.
        book.mark(item, "done", Timing.now() - 86_400_000);
        Pictures.attach(home, item, Uri.fromFile(Ui.image(home, 0xff2266aa, "shot.jpg")));
        photo = book.scalar("SELECT id FROM photos", "");
        // Every test starts on the settings tab, where the backup and export buttons are.
        Ui.click(home.nav, "设置");
    }

    /** Answers the app's file request with a file in the cache folder. */
    File choose(String button, File file) {
        Ui.click(home.body, button);
        // The click must have started an activity for a result; this returns the file's Uri to the
        // activity as if the user had picked it.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    /** The phone loses its journal and photos, and the app opens on its setup screen. */
    void newPhone() {
        // The clock is saved across Ui.fresh and put back, so the rebuilt activity sees the same
        // moment as before the wipe.
        java.time.Clock now = Timing.clock; Ui.fresh(); Timing.clock = now; home.deleteDatabase("journal.db"); Pictures.file(home, "photos", photo).delete();
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    @Test public void aBackupRestoresTheJournalAndPhotosOnAPhoneWithoutACalendar() {
        File zip = choose("导出完整备份 ZIP", new File(home.getCacheDir(), "backup.zip"));
        Ui.toast("已备份 10 项安排、1 张照片");
        newPhone();
        choose("从备份恢复日历", zip);
        Ui.toast("恢复完成，共 1 张照片");
        // The restored calendar opens on day 3, the day the kept clock falls on.
        assertTrue(home.book.ready()); assertEquals(3, home.day);
        assertEquals("done", home.book.scalar("SELECT state FROM items WHERE id=?", "", item));
        assertTrue(Pictures.file(home, "photos", photo).exists());
    }

    @Test public void aChangedBackupIsRefusedAndSoIsARestoreOverACalendar() throws Exception {
        File zip = choose("导出完整备份 ZIP", new File(home.getCacheDir(), "backup.zip")), changed = new File(home.getCacheDir(), "changed.zip");
        Ui.toast("已备份");
        // Restoring onto a device that already has a calendar must throw, and the existing records
        // stay.
        try { Archive.restore(home, Uri.fromFile(zip)); fail("restored over a calendar"); }
        catch (java.io.IOException refused) { assertEquals("请在未建立方案的设备恢复，已有记录将保留", refused.getMessage()); }
        // Copies the backup entry by entry and changes only text inside data.json, so the result
        // is still a valid zip but its content no longer matches the backup's check.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().equals("data.json")) bytes = new String(bytes, StandardCharsets.UTF_8).replace("温水", "冰水").getBytes(StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(entry.getName())); out.write(bytes); out.closeEntry();
            }
        }
        newPhone();
        choose("从备份恢复日历", changed);
        assertEquals("文件校验失败", String.valueOf(shadowOf(Ui.dialog("操作未完成")).getMessage()));
        // A refused restore leaves neither a calendar nor the photo file behind.
        assertFalse(home.book.ready()); assertFalse(Pictures.file(home, "photos", photo).exists());
    }

    @Test public void theCsvListsEveryItemWithItsState() throws Exception {
        File csv = choose("导出明细 CSV", new File(home.getCacheDir(), "items.csv"));
        Ui.toast("已导出 10 项安排");
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The file starts with a byte-order mark and a header row, and lines end in CRLF.
        assertTrue(text, text.startsWith("\ufeff方案日,时段,项目,方案快照,计划时间,状态,实际时间,照片数\r\n"));
        // Every field is quoted; the count 1 in the last column is the picture attached in setup.
        assertTrue(text, text.contains("\"2\",\"早杯\",\"饮用\",\"温水 200 ml\",\"2026-03-11T09:00\",\"已完成\",\"2026-03-11T08:00\",\"1\"\r\n"));
    }
}
