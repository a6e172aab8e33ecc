/*
 * Keeps account state in one private preference file and derives the active profile scope from it.
 * scope() feeds the per-profile preference names and the signed-out lock. switchTo() rewrites the
 * account and, when the scope changes, clears pending work for the old profile before the profile
 * reset.
 */
package dev.sellero.friends;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

final class Profiles {
    static SharedPreferences account(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    static String original(Context context) {
        SharedPreferences prefs = account(context);
        // When no original has been stored, the bound name counts as original.
        return prefs.getString("original", prefs.getString("bound", ""));
    }

    static String scope(Context context) {
        return ProfileKey.scope(original(context), account(context).getString("name", ""));
    }

    static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name + scope(context), Context.MODE_PRIVATE);
    }

    static boolean locked(Context context) {
        return "_signed_out".equals(scope(context));
    }

    static void switchTo(Home home, String name, String token) {
        synchronized (Bell.class) {
            SharedPreferences prefs = account(home);
            String original = original(home);
            if (original.isEmpty()) original = name;
            // On a first sign-in, original becomes the new name, which gives an empty scope.
            // separated is true only when the new scope differs from the open book's scope; then
            // jobs, both alarms, notifications and the armed flag are cleared under the old
            // profile.
            boolean separated = !ProfileKey.scope(original, name).equals(home.book.scope);
            if (separated) {
                home.getSystemService(JobScheduler.class).cancelAll();
                AlarmManager alarms = home.getSystemService(AlarmManager.class);
                alarms.cancel(Bell.timer(home, false, "", 0));
                alarms.cancel(Bell.timer(home, true, "", 0));
                Bell.nm(home).cancelAll();
                home.book.put("armed", "");
            }
            SharedPreferences.Editor edit = prefs.edit().putString("original", original);
            // Signing out removes name and token but keeps bound and original.
            if (name.isEmpty()) edit.remove("name").remove("token");
            else edit.putString("bound", name).putString("name", name).putString("token", token);
            if (!edit.commit()) home.toast("登录状态未能写入磁盘，请检查可用空间");
            if (separated) home.resetProfile();
            Bell.sync(home);
            JournalJob.queue(home);
        }
        home.render();
    }
}
