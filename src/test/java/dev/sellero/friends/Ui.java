package dev.sellero.friends;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app's own screens and dialogs from tests, waiting for work on other threads. */
final class Ui {
    static final ZoneId ZONE = ZoneId.systemDefault();

    /** Drops the journal that Book keeps open across tests, as a new process would, and puts back the real clock. */
    static void fresh() {
        Timing.clock = Clock.systemUTC();
        Book open = ReflectionHelpers.getStaticField(Book.class, "instance");
        if (open != null) open.close();
        ReflectionHelpers.setStaticField(Book.class, "instance", null);
    }

    /** Fixes the app's clock at now and builds a calendar of plan from start, bedtime 00:30 the next morning. */
    static Book calendar(String plan, LocalDate start, LocalDateTime now) throws Exception {
        fresh(); Timing.clock = Clock.fixed(now.atZone(ZONE).toInstant(), ZONE);
        Book book = Book.of(RuntimeEnvironment.getApplication()); book.initialize(plan, start, "00:30", 1);
        return book;
    }

    /** Writes a JPEG of one colour into the cache folder. */
    static File image(Context context, int color, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return file;
    }

    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
                fail("waiting for " + what + "; last dialog: " + (last == null ? "none" : shadowOf(last).getTitle() + " / "
                        + shadowOf(last).getMessage()) + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try { Thread.sleep(10); } catch (InterruptedException stop) { throw new IllegalStateException(stop); }
        }
    }

    /** Waits for the showing dialog with this title. */
    static AlertDialog dialog(String title) {
        until("dialog " + title, () -> {
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            return last != null && last.isShowing() && title.equals(String.valueOf(shadowOf(last).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a toast that starts with start, then clears it, so a later wait needs a new one. */
    static void toast(String start) {
        until("toast " + start, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
        ShadowToast.reset();
    }

    static void fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
    }

    /** Types the texts into the dialog's fields in order, then presses its positive button. */
    static void answer(AlertDialog dialog, String... texts) {
        List<EditText> fields = new ArrayList<>(); fields(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the showing date picker to day and confirms it. */
    static void date(LocalDate day) {
        until("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
    }

    /** Sets the showing time picker to hour and minute and confirms it. */
    static void time(int hour, int minute) {
        until("time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(picker, TimePickerDialog.BUTTON_POSITIVE);
    }

    static void item(AlertDialog dialog, int which) {
        shadowOf(dialog).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view whose text starts with start. */
    static void click(View root, String start) {
        View found = find(root, start);
        if (found == null) fail("no " + start + " in " + text(root));
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view whose text starts with start, in screen order. */
    static List<View> all(View view, String start, List<View> out) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), start, out);
        return out;
    }

    static View find(View view, String start) {
        List<View> found = all(view, start, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** Starts a scheduled job on the service as the system would, and waits until it finishes. */
    static void run(JobService service, JobInfo job) throws Exception {
        Constructor<?> make = JobParameters.class.getConstructors()[0];
        // Robolectric adds an empty constructor; the system's one takes the job's fields.
        for (Constructor<?> other : JobParameters.class.getConstructors()) if (other.getParameterCount() > make.getParameterCount()) make = other;
        Object[] values = new Object[make.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = make.getParameterTypes()[i];
            values[i] = type == PersistableBundle.class ? job.getExtras() : type == int.class ? (Object) job.getId()
                    : type == boolean.class ? (Object) false : null;
        }
        service.onStartJob((JobParameters) make.newInstance(values));
        until("job " + job.getId(), () -> shadowOf(service).getIsJobFinished());
    }
}
