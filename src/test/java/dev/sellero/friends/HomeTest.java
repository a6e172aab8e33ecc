/*
 * Checks that the package's launcher intent names Home, and that after Ui.fresh, with no calendar,
 * Home opens on the setup screen offering both a plan choice and the teacher's plan.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void launcherOpensSetup() throws Exception {
        Ui.fresh();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so this also covers the manifest's launcher
        // entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
        String shown = Ui.text(home.getWindow().getDecorView());
        assertTrue(shown, shown.contains("选择你的方案"));
        assertTrue(shown, shown.contains("领取老师的方案"));
    }
}
