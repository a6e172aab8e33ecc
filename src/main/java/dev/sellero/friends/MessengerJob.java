/*
 * Sends reminder notifications through an HTTPS push endpoint, using a user token that is stored
 * encrypted with an AES-GCM key held in the Android Keystore. token stores or clears that
 * encrypted value, and enabled reports whether one is stored. enqueue schedules one job per slot
 * carrying the profile, slot version and expiry. send re-checks the profile, expiry, bell setting
 * and slot state before it decrypts the token and posts. The outcome is written to the book's
 * "wxStatus" value.
 */
package dev.sellero.friends;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class MessengerJob extends JobService {
    static final String ALIAS = "sellero_wechat";

    /**
     * Generates the key under the alias on first use and returns the stored key afterwards; it is
     * restricted to GCM with no padding.
     */
    static Key key() throws Exception {
        KeyStore k = KeyStore.getInstance("AndroidKeyStore"); k.load(null);
        if (k.containsAlias(ALIAS)) return k.getKey(ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return g.generateKey();
    }

    /**
     * An empty value clears the store, which turns sending off; otherwise the cipher picks a fresh
     * IV, and IV and ciphertext are saved together with a synchronous commit.
     */
    static void token(Context context, String value) throws Exception {
        SharedPreferences p = Profiles.prefs(context, "wx");
        if (value.isEmpty()) { p.edit().clear().commit(); return; }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key());
        String enc = Base64.encodeToString(c.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        p.edit().putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP)).putString("v", enc).commit();
    }

    static boolean enabled(Context context) {
        return Profiles.prefs(context, "wx").contains("v");
    }

    static void enqueue(Context context, String slot, int version, long due) {
        if (!enabled(context)) return;
        PersistableBundle extra = new PersistableBundle();
        extra.putString("profile", Profiles.scope(context)); extra.putString("id", slot);
        extra.putInt("v", version); extra.putLong("expires", due);
        // The id comes from the slot's hash with the sign bit masked off, so rescheduling the same
        // slot replaces its earlier job and only the latest version stays pending.
        JobInfo job = new JobInfo.Builder(slot.hashCode() & 0x7fffffff,
            new ComponentName(context, MessengerJob.class))
            .setExtras(extra).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * A failure records an uncertain status only while the job's profile is still active, and the
     * job always finishes without retry, leaving any resend to the user.
     */
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try { send(params); }
            catch (Exception ignored) {
                PersistableBundle e = params.getExtras();
                if (Profiles.scope(this).equals(e.getString("profile", "")))
                    Book.of(this).put("wxStatus", "发送结果未知，可重新发送提醒");
            }
            finally { jobFinished(params, false); }
        }).start();
        return true;
    }

    /**
     * Returning false drops a stopped job instead of rescheduling it.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }

    void send(JobParameters params) throws Exception {
        Book b = Book.of(this); PersistableBundle e = params.getExtras();
        // Jobs queued under another profile are ignored.
        if (!b.scope.equals(e.getString("profile", ""))) return;
        String slot = e.getString("id");
        // Once the expiry time has passed or the stored token has been cleared, nothing is sent.
        if (Timing.now() > e.getLong("expires") || !enabled(this)) return;
        // The "test" slot skips the bell setting and the slot checks.
        if (!slot.equals("test")) {
            if (!b.get("bell", "1").equals("1")) return;
            // The slot must still have fired at this version and have a pending item.
            String due = b.scalar("SELECT COUNT(*) FROM slots s WHERE id=? AND fired=1 AND version="
                + "CAST(? AS INTEGER) AND EXISTS(SELECT 1 FROM items i WHERE i.slot=s.id AND i.state='pending')",
                "0", slot, "" + e.getInt("v"));
            // The count comes back as text with "0" as default; a slot moved to version 4 while
            // this job carries 3 counts 0, so nothing is sent.
            if (!due.equals("1")) return;
        }
        SharedPreferences p = getSharedPreferences("wx" + b.scope, MODE_PRIVATE);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length is 128 bits, and the IV must be the one saved beside the ciphertext, or
        // decryption fails.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p.getString("iv", ""), Base64.NO_WRAP)));
        String token = new String(c.doFinal(Base64.decode(p.getString("v", ""), Base64.NO_WRAP)), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection)new URL(System.getProperty("friends.push", "https://www.pushplus.plus") + "/send").openConnection();
        try {
            connection.setConnectTimeout(5000); connection.setReadTimeout(6000); connection.setRequestMethod("POST");
            connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            JSONObject body = new JSONObject().put("token", token).put("title", "饮有时提醒")
                .put("content", slot.equals("test") ? "微信提醒已接通。" : "饮用记录时间到了。");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            // At most 65536 bytes of the reply are read and parsed; code 200 means the channel
            // accepted the message, not that it was delivered.
            int code = new JSONObject(Book.read(connection.getInputStream(), 65536)).optInt("code");
            b.put("wxStatus", code == 200 ? "渠道已受理，请在微信核对" : "渠道拒绝，请核对绑定和额度");
        } finally { connection.disconnect(); }
    }
}
