/*
 * Drives photo import, gallery deletion, the share card and the photo content provider on the
 * day-3 cup0 item of the calendar built by TodayTest.open. The camera path writes a JPEG through
 * the output Uri the app placed in its capture intent, and the picker path returns a file Uri.
 * After each step, photos() counts the item's rows in the photos table. The provider test checks
 * that writes to the photos area and reads for another profile are refused.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photos of a slot: camera and picker imports, the gallery, the share card, sharing and saving. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    Home home; String item;

    @Before public void open() throws Exception {
        home = TodayTest.open();
        item = home.book.scalar("SELECT i.id FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=3 AND s.tag='cup0'", "");
    }

    int photos() { return Integer.parseInt(home.book.scalar("SELECT COUNT(*) FROM photos WHERE item=?", "", item)); }

    @Test public void theCameraWritesThroughTheProviderThePickerAddsOneAndTheGalleryDeletes() throws Exception {
        Ui.click(home.body, "拍照 / 相册"); Ui.item(Ui.dialog("添加打卡照片"), 0);
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app supplies its own provider Uri for the camera output, and the test plays the
        // camera by writing image bytes to it.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream camera = home.getContentResolver().openOutputStream(output)) {
            camera.write(Files.readAllBytes(Ui.image(home, 0xff2266aa, "shot.jpg").toPath()));
        }
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        Ui.toast("照片已保存");
        assertEquals(1, photos());
        // Once the photo is saved, the camera file named by home.cam no longer exists.
        assertFalse(Pictures.file(home, "camera", home.cam).exists());

        Ui.click(home.body, "拍照 / 相册"); Ui.item(Ui.dialog("添加打卡照片"), 1);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Ui.image(home, 0xffaa6622, "picked.jpg"))));
        // The picked image is counted only after a wait, so the count is polled until it reaches
        // 2.
        Ui.until("second photo", () -> photos() == 2);

        // The oldest photo by stamp, then rowid, is the one the gallery's delete removes.
        String first = home.book.scalar("SELECT id FROM photos WHERE item=? ORDER BY stamp,rowid", "", item);
        Ui.click(home.body, "查看照片与分享");
        Ui.click(Ui.dialog("本次照片").getWindow().getDecorView(), "删除这张照片");
        Ui.answer(Ui.dialog("删除这张照片？"));
        assertEquals(1, photos());
        assertFalse(Pictures.file(home, "photos", first).exists());
    }

    @Test public void thePreviewMakesACardThatIsSharedAndSaved() throws Exception {
        Pictures.attach(home, item, Uri.fromFile(Ui.image(home, 0xff2266aa, "shot.jpg"))); home.render();
        Ui.click(home.body, "查看照片与分享");
        Ui.click(Ui.dialog("本次照片").getWindow().getDecorView(), "预览与分享");
        Ui.press(Ui.dialog("本次照片"), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog card = Ui.dialog("打卡卡片");
        // home.share holds the card's Uri as a string, and its first path segment is share.
        Uri shown = Uri.parse(home.share);
        assertEquals("share", shown.getPathSegments().get(0));

        Ui.press(card, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction()); assertEquals(shown, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        Ui.press(card, AlertDialog.BUTTON_NEGATIVE);
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File saved = new File(home.getCacheDir(), "saved.jpg");
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        Ui.toast("图片已保存");
        // The saved document must match the card byte for byte.
        try (InputStream in = home.getContentResolver().openInputStream(shown)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        assertTrue(saved.length() > 0);
    }

    @Test public void theProviderWritesOnlyTheCameraAreaAndServesOnlyTheCurrentProfile() throws Exception {
        Uri photo = Pictures.uri(home, "photos", Book.uid());
        // Writing to the photos area must throw SecurityException.
        try { home.getContentResolver().openOutputStream(photo); fail("photos written"); } catch (SecurityException expected) { }
        // Replacing the profile query parameter with another profile makes the read throw
        // IllegalArgumentException.
        Uri other = photo.buildUpon().clearQuery().appendQueryParameter("profile", "_signed_out").build();
        try { home.getContentResolver().openInputStream(other); fail("another profile served"); } catch (IllegalArgumentException expected) { }
    }
}
