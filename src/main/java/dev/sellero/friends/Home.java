/*
 * Builds the app's main screen: a setup flow while the Book is not ready, otherwise one of three
 * tabs (day sheet, history, settings) chosen by tab. render() clears and rebuilds everything from
 * the fields, so handlers change a field and then call render(). Fields such as item, cam, share
 * and template carry state from a dialog into onActivityResult, which sends each result to a
 * handler by its request code. A Handler on the main looper reruns refreshDay at each whole minute
 * to pick up a day change. onResume swaps in a fresh state when the Book instance changes.
 */
package dev.sellero.friends;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends Screen {
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; Cloud.SELECT
     * is routed to cloud.parse and 40 is the notification permission request code.
     */
    static final int CAMERA = 11, PICK = 12, BACKUP = 13, RESTORE = 14, CSV = 15, TEMPLATE = 16, SAVE = 17;
    Book book;
    Cloud cloud;
    /**
     * tab 0 is the day sheet, 1 history and 2 settings; day is a 1-based plan day, as go() accepts
     * only 1 to book.duration().
     */
    int tab, day = 1, filter;
    boolean expanded;
    /**
     * item is the entry whose action menu was last used, cam the uid of the pending camera file,
     * share the image URI the SAVE result copies, template the chosen plan JSON (non-empty
     * switches setup to step two), and undo/old/oldTime hold one level of undo for the last mark.
     */
    String focus = "", item = "", cam = "", share = "", template = "", undo = "", old = "";
    long oldTime;
    boolean photoOnly, choosing;
    /**
     * lastLocalDay is the book.today() value seen at the last check, so a day change can be detected;
     * undoGeneration grows on each mark and profile reset so older 7-second undo timers do
     * nothing.
     */
    private int lastLocalDay, undoGeneration;
    LocalDate start = Timing.date(ZoneId.systemDefault());
    String bedtime = "00:30";
    /**
     * offset is the bed dialog index: 0 puts bedtime on the same evening and 1 in the next early
     * morning.
     */
    int offset = 1;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable refreshDay = new Runnable() {
        @Override public void run() {
            // Until the Book is ready, only keep polling once a minute.
            if (!book.ready()) {
                ui.postDelayed(this, 60000); return;
            }
            int today = book.today();
            // Day change: a user still viewing the old today is moved to the new one; e.g.
            // lastLocalDay 5 and today 6 with day 5 gives day = current(), which is 6, or the plan
            // length if shorter.
            if (tab == 0 && day == lastLocalDay && today != lastLocalDay) {
                day = current(); focus = ""; expanded = false; render();
            } else if (tab == 0 && day == today) {
                // Same day still being viewed: re-render to refresh times, restoring scroll;
                // scrollTo is posted so it runs after the rebuilt layout.
                int y = scroll.getScrollY(); render(); scroll.post(() -> scroll.scrollTo(0, y));
            }
            // Aligns the next run to the next whole minute; if Timing.now() % 60000 is 42500 the
            // delay is 17500 ms.
            lastLocalDay = today; ui.postDelayed(this, 60000 - Timing.now() % 60000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        book = Book.of(this); cloud = new Cloud(this); day = current();
        // Saved state is reused only if it belongs to the same profile scope; otherwise the launch
        // intent's slot extra is applied.
        if (state != null && book.scope.equals(state.getString("profile", ""))) {
            tab = state.getInt("tab"); day = state.getInt("day", 1); item = state.getString("item", "");
            cam = state.getString("cam", ""); share = state.getString("share", ""); focus = state.getString("focus", "");
        } else accept(getIntent());
        Bell.channel(this);
    }

    /**
     * Clears all per-profile UI state when the profile changes; bumping undoGeneration disarms
     * pending undo timers, and the bare intent stops an old slot extra from being applied again.
     */
    void resetProfile() {
        book = Book.of(this); lastLocalDay = 0;
        filter = tab = 0; day = current(); undoGeneration++; old = undo = template = share = cam = item = focus = "";
        oldTime = 0; photoOnly = expanded = choosing = false;
        start = Timing.date(ZoneId.systemDefault()); bedtime = "00:30"; offset = 1;
        setIntent(new Intent(this, Home.class));
    }

    /**
     * Clamps book.today() to 1..duration: today 0 gives 1, today 40 with a 30-day plan gives 30;
     * before setup it is 1.
     */
    int current() { return book.ready() ? Math.max(1, Math.min(book.duration(), book.today())) : 1; }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putString("profile", book.scope); out.putInt("tab", tab); out.putInt("day", day);
        out.putString("item", item); out.putString("cam", cam); out.putString("share", share); out.putString("focus", focus);
    }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); accept(intent); render(); }
    void accept(Intent i) {
        String slot = i.getStringExtra("slot");
        if (book.ready() && slot != null && !slot.isEmpty()) {
            // Looks up the slot's day, with current() as text given as the second argument; the
            // slot also becomes the focus on the day tab.
            day = Integer.parseInt(book.scalar("SELECT day FROM slots WHERE id=?", current() + "", slot));
            focus = slot; tab = 0;
        }
    }
    @Override protected void onResume() {
        // Book.of returning a different instance means another profile is active, so the screen
        // state is reset before anything else.
        super.onResume(); if (book != Book.of(this)) resetProfile(); JournalJob.queue(this);
        if (book.ready()) {
            // Rolls forward only if the user was on the old today with no focused slot, so a
            // chosen day or slot is kept.
            if (lastLocalDay > 0 && day == lastLocalDay && focus.isEmpty() && lastLocalDay != book.today()) day = current();
            lastLocalDay = book.today(); Bell.sync(this);
        }
        render();
        // Removing first keeps a single refresh chain; onPause removes it again.
        ui.removeCallbacks(refreshDay); ui.postDelayed(refreshDay, 60000 - Timing.now() % 60000);
    }

    void render() {
        // reset() empties the screen; without a ready Book only the setup flow is drawn.
        reset(); if (!book.ready()) { setup(); return; }
        // The day tab always returns to the current day and drops any focus.
        btn(nav, "今天", tab == 0 ? MINT : WHITE, DARK, () -> { tab = 0; day = current(); focus=""; render(); });
        btn(nav, "记录", tab == 1 ? MINT : WHITE, DARK, () -> { tab = 1; render(); });
        btn(nav, "设置", tab == 2 ? MINT : WHITE, DARK, () -> { tab = 2; render(); });
        if (tab == 0) today(); else if (tab == 1) history(); else settings();
    }

    void time(String old, Choice c) {
        // old must be an HH:mm time; the pick is formatted with Locale.ROOT as zero-padded 24-hour
        // text, e.g. 7 and 5 give "07:05".
        LocalTime t = LocalTime.parse(old);
        new TimePickerDialog(this, (v, h, m) -> c.set(String.format(Locale.ROOT, "%02d:%02d", h, m)), t.getHour(), t.getMinute(), true).show();
    }
    void bed(String old, Bed b) {
        String[] anchor = {"当日晚上", "次日凌晨"};
        // The chosen list index (0 same evening, 1 next early morning) is passed with the time as
        // the offset.
        new AlertDialog.Builder(this).setTitle("就寝属于哪一天？").setItems(anchor, (d, which) ->
            time(old, time -> b.set(time, which))).show();
    }
    void date(LocalDate old, Consumer<LocalDate> c) {
        // DatePickerDialog months are 0-based, hence +1 on the result and -1 for the start value.
        new DatePickerDialog(this, (v, y, m, d) -> c.accept(LocalDate.of(y, m + 1, d)),
                old.getYear(), old.getMonthValue() - 1, old.getDayOfMonth()).show();
    }
    String fmt(long millis, String pattern) {
        // Uses the Book's zone rather than the device zone, so shown times match stored times.
        return Instant.ofEpochMilli(millis).atZone(book.zone())
                .format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * When the "food" setting is "0" a generic label replaces Timing.phase(n).
     */
    String phase(int n) { return book.get("food", "1").equals("0") ? "个人日程" : Timing.phase(n); }

    void localSetup(Runnable next) {
        // On a locked profile the cloud login runs first, and next runs only if the Book is still
        // not ready after it.
        if (!Profiles.locked(this)) { next.run(); return; }
        cloud.login(false, () -> { if (!book.ready()) next.run(); });
    }

    void setup() {
        // Step two is shown while choosing or once a template has been chosen.
        if (choosing || !template.isEmpty()) {
            heading("饮有时   /   第二步", "安排你的时间");
            btn(body, "重新选择方案", MINT, DARK, () -> { choosing = false; template = ""; render(); });
            label(body, "方案从哪一天开始？", 16, INK, true);
            btn(body, start.toString(), WHITE, DARK, () ->
                    date(start, v -> { start = v; render(); }));
            label(body, "预计就寝时间", 16, INK, true);
            btn(body, (offset == 1 ? "次日 " : "当日 ") + bedtime, WHITE, DARK, () ->
                    bed(bedtime, (v, d) -> { bedtime = v; offset = d; render(); }));
            gap(body, 10);
            btn(body, "确认建立日历", DARK, WHITE, () ->
                    confirm("确认建立日历？", "从 " + start + " 开始。请先确认这是你本人的当前方案。", "确认", () ->
                    task(() -> { book.initialize(template, start, bedtime, offset); return ""; }, () -> {
                        day = current(); tab = 0; render(); Bell.sync(Home.this);
                        confirm("日历已建立", "允许通知并检查准点提醒。在设置里可以锁屏试响。喝完点「确认已喝」，拍照和完成记录各自独立。", "开始设置", Home.this::requestAlerts);
                    })));
            // Both file routes go through localSetup, so a locked profile must log in first.
            btn(body, "选择方案文件", MINT, DARK, () -> localSetup(() -> pick(TEMPLATE, "*/*")));
            btn(body, "从 ZIP 备份恢复", WHITE, DARK, () -> localSetup(() -> pick(RESTORE, "*/*")));
            return;
        }
        // A locked profile means a returning user, which changes the heading and text.
        boolean returning = Profiles.locked(this);
        heading("饮有时    /    本机日历",
                returning ? "今天的安排" : "选择你的方案");
        LinearLayout t = card(body, DARK);
        label(t, returning ? "欢迎回来" : "每天，从这一杯开始", 23, WHITE, true);
        gap(t, 8);
        label(t, returning
                ? "已退出账号，提醒已暂停。登录后可继续原来的日历，也可以换个账号领取新方案。"
                : "选好方案和开始日，手机就会按时提醒。喝完轻点确认，也可以拍张照片留念。",
                15, MINT, false);
        gap(t, 14);
        btn(t, cloud.get("name").isEmpty() ? (returning ? "登录并继续打卡" : "领取老师的方案") : cloud.get("name") + " · 方案与账号", 0xffdafa9d, DARK, cloud::menu);
        if (!cloud.get("name").isEmpty())
            btn(t, "切换账号", MINT, DARK, cloud::switchAccount);
        btn(t, "从相册导入方案图", MINT, DARK, cloud::select);
        btn(t, "自己设置饮用时间", 0xff34695e, WHITE, () -> localSetup(this::manual));
        gap(body, 12);
        testPanel(card(body, WHITE));
        gap(body, 12);
        label(body, "已有方案或打卡记录？", 16, INK, true);
        gap(body, 6);
        btn(body, "从备份恢复日历", WHITE, DARK,
                () -> localSetup(() -> pick(RESTORE, "*/*")));
        btn(body, "导入本机方案文件", WHITE, DARK,
                () -> localSetup(() -> pick(TEMPLATE, "*/*")));
        gap(body, 12);
        label(body, cloud.get("name").isEmpty()
                        ? "首次登录请使用老师发来的账号和登录码。已有账号使用自己的密码。"
                        : "点击上方「方案与账号」可以领取老师下发的方案。",
                13, MUTED, false);
    }

    @Override protected void onPause() { ui.removeCallbacks(refreshDay); super.onPause(); }

    void today() {
        // DaySheet draws the day; the undo bar is then inserted at index 1 of root.
        new DaySheet(this).show();
        if (!undo.isEmpty()) {
            LinearLayout u = row(root); root.removeView(u); root.addView(u, 1);
            u.setBackgroundColor(DARK); u.setGravity(Gravity.CENTER_VERTICAL); pad(u, 12, 3);
            label(u, "记录已更新", 15, WHITE, true).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 2));
            btn(u, "撤销", DARK, 0xffdafa9d, () -> {
                // Restores the previous state and actual time saved by mark().
                book.mark(undo, old, oldTime); undo = ""; Bell.sync(this); render();
            });
        }
    }

    void go(int target) {
        if (target >= 1 && target <= book.duration()) {
            day = target; focus = ""; tab = 0; expanded = false; undo = ""; render();
        } else toast("请选择方案内的日期");
    }

    void mark(String id, String oldState, long oldActual, String state, long actual) {
        // Allows up to 60 seconds past now; anything later is refused and no undo is set up.
        if (actual > Timing.now() + 60_000) { toast("实际饮用时间不能晚于现在"); return; }
        undo = id; int generation = ++undoGeneration;
        // Removes the undo bar after 7 s only if this mark is still the latest and the activity is
        // alive; three children in root means the bar inserted by today() is there.
        ui.postDelayed(() -> { if (!isDestroyed() && undo.equals(id) && undoGeneration == generation) { undo = ""; if (root.getChildCount() == 3) root.removeViewAt(1); } }, 7000);
        // old and oldTime are saved before book.mark overwrites the row.
        old = oldState; oldTime = oldActual; book.mark(id, state, actual);
        // The notification id is the slot string's hashCode, so marking clears its reminder.
        String slot = book.scalar("SELECT slot FROM items WHERE id=?", "", id); Bell.nm(this).cancel(slot.hashCode()); Bell.sync(this); render();
    }

    void actual(String id, String oldState, long oldActual, long fallback) {
        // The pickers start at the earlier actual time, or at fallback (the plan time) when none
        // was recorded.
        long start = oldActual != 0 ? oldActual : fallback;
        date(Instant.ofEpochMilli(start).atZone(book.zone()).toLocalDate(), d ->
                time(fmt(start, "HH:mm"), clock -> mark(id, oldState, oldActual,
                "done", d.atTime(LocalTime.parse(clock)).atZone(book.zone()).toInstant().toEpochMilli())));
    }

    /**
     * item is stored in the field so camera and picker results reach the right entry in
     * onActivityResult.
     */
    void actions(String item, String slot, String title, String actionTitle, String oldState, long oldActual, long plan) {
        String[] options = {"拍一张照片", "从相册选择", "查看照片与分享", "记录实际时间",
                "跳过本项", "恢复为待记录", "调整配方内容", "调整时段提醒"};
        new AlertDialog.Builder(this).setTitle("本次记录").setItems(options, (d, w) -> {
            this.item = item;
            switch (w) {
                case 0: camera(); break; case 1: pick(PICK, "image/*"); break;
                case 2: gallery(item); break;
                case 3: actual(item, oldState, oldActual, plan); break;
                case 4:
                    // Skipping is refused for days after today.
                    if (day > book.today()) { toast("未来事项尚未开始"); break; }
                    mark(item, oldState, oldActual, "skipped", 0); break;
                case 5: mark(item, oldState, oldActual, "pending", 0); break;
                case 6:
                    EditText recipe = new EditText(this); recipe.setText(title);
                    new AlertDialog.Builder(this).setTitle("调整这条配方")
                            .setMessage("从选定日与今天较晚者起，只更新同一规则中尚未记录或拍照的时段。")
                            .setView(recipe).setNegativeButton("取消", null)
                            .setPositiveButton("保存", (dialog, which) -> {
                                String value = recipe.getText().toString().trim();
                                if (value.isEmpty()) toast("配方不能为空");
                                else {
                                    // Changes apply from the later of the viewed day and today;
                                    // the returned count is shown.
                                    int changed = book.recipe(slot, actionTitle, Math.max(day, book.today()), value);
                                    Bell.sync(this); render(); toast("已更新 " + changed + " 项");
                                }
                            }).show();
                    break;
                case 7:
                    // Slots tagged "bed" use the bedtime dialog seeded from the "bed" setting;
                    // others start at the planned time.
                    String tag = book.scalar("SELECT tag FROM slots WHERE id=?", "", slot);
                    if (tag.equals("bed")) bed(book.get("bed", "00:30"), (v, d2) ->
                            changeTime(tag, v, true, d2));
                    else time(fmt(plan, "HH:mm"), v ->
                            changeTime(tag, v, false, 0));
            }
        }).show();
    }

    void changeTime(String tag, String value, boolean bed, int dayOffset) {
        // Both the message and the change start at max(day, current()).
        confirm("更新未来提醒？", "从第 " + Math.max(day, current()) + " 天起更新同名、尚未留档的时段。",
                "更新", () -> {
                    book.rescheduleTimes(tag, Math.max(day, current()), value, bed, dayOffset);
                    Bell.sync(this); render();
                });
    }

    void history() {
        heading("饮有时    /    回顾", "打卡记录");
        btn(body, photoOnly ? "✓ 只看有照片" : "只看有照片", photoOnly ? MINT : WHITE, DARK, () -> { photoOnly ^= true; render(); });
        // One row per plan day with count of done items and total photos, newest day first.
        try (Cursor c = book.rows("SELECT s.day,SUM(CASE WHEN i.state='done' THEN 1 ELSE 0 END),SUM((SELECT COUNT(*) FROM photos WHERE item=i.id)) FROM slots s JOIN items i ON i.slot=s.id GROUP BY s.day ORDER BY s.day DESC")) {
            int shown = 0;
            while (c.moveToNext()) {
                int n = c.getInt(0), done = c.getInt(1), pics = c.getInt(2);
                // && binds before ||: hidden when photos are required and missing, or when a
                // future day has no photos and nothing done.
                if (photoOnly && pics == 0 || n > book.today() && pics == 0 && done == 0) continue;
                shown++; LinearLayout r = card(body, WHITE);
                // Plan day n falls on start + (n - 1) days, e.g. day 1 is the start date.
                label(r, book.start().plusDays(n - 1) + "    ·    " + phase(n), 13, MUTED, false);
                btn(r, "第 " + n + " 天     已记 " + done + " 项    照片 " + pics + " 张", WHITE, DARK, () -> go(n));
            }
            if (shown == 0) label(body, "这个范围还没有记录。", 16, MUTED, false);
        }
    }

    /**
     * Requests permission if missing on API 33+, else opens app notification settings if disabled,
     * else the reminder channel's settings.
     */
    void notificationAccess() {
        // Android calls these requests "permissions" and their settings "access".
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestAlerts();
        } else if (!Bell.nm(this).areNotificationsEnabled()) {
            system(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } else {
            system(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, Bell.CHANNEL));
        }
    }

    void testPanel(LinearLayout panel) {
        label(panel, "提醒自检", 18, INK, true);
        label(panel, "铃声使用手机的闹钟音量。锁屏试响可检查提醒是否正常。",
                14, MUTED, false);
        // Colour and text reflect Bell.visible at render time.
        btn(panel, Bell.visible(this) ? "通知已开 · 检查锁屏显示" : "开启通知与锁屏显示",
                Bell.visible(this) ? WHITE : GOLD, DARK, this::notificationAccess);
        if (!Bell.exact(this))
            btn(panel, "开启准点提醒 · 当前可能延迟", GOLD, DARK,
                    () -> system(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName()))));
        btn(panel, Bell.volume(this) + " · 调节", WHITE, DARK,
                () -> system(new Intent(Settings.ACTION_SOUND_SETTINGS)));
        TextView result = label(panel, Bell.report(this), 14, MUTED, false);
        btn(panel, "立即试听 4 秒", MINT, DARK,
                () -> Bell.IO.execute(() -> { Bell.play(this); runOnUiThread(() -> result.setText(Bell.report(this))); }));
        btn(panel, "30 秒后锁屏试响", DARK, WHITE, () -> {
            Bell.test(this); result.setText(Bell.report(this)); toast("已安排试响，请锁屏等待");
            // Re-reads the report 36 s later, after the 30-second test has had time to fire.
            result.postDelayed(() -> result.setText(Bell.report(this)), 36_000);
        });
        btn(panel, "刷新试响记录", WHITE, DARK,
                () -> result.setText(Bell.report(this)));
    }

    void settings() {
        heading("饮有时    /    偏好", "提醒与数据");
        if (!cloud.get("name").isEmpty()) btn(body, "切换账号 · " + cloud.get("name"), MINT, DARK, cloud::switchAccount);
        btn(body, "我的方案 · 授权与同步", WHITE, DARK, cloud::menu);
        cloud.status();
        btn(body, "从相册导入方案图", MINT, DARK, cloud::select);
        gap(body, 10);
        LinearLayout bell = card(body, WHITE); label(bell, "手机提醒", 20, INK, true);
        // Flips "bell" between "1" and "0", default "1", then resyncs alarms.
        btn(bell, "到点提醒   " + (book.get("bell", "1").equals("1") ? "已开启" : "已关闭"), MINT, DARK,
                () -> { book.put("bell", book.get("bell", "1").equals("1") ? "0" : "1"); Bell.sync(this); render(); });
        testPanel(bell);
        btn(bell, "独立闹钟音  ·  " + (Bell.sound(this) ? "已开" : "仅系统通知"), MINT, DARK,
                () -> { Profiles.prefs(this, "tone").edit().putBoolean("alarm", !Bell.sound(this)).apply(); render(); });
        btn(bell, "稍后间隔 · " + book.get("snooze", "10") + " 分钟", WHITE, DARK, () ->
                new AlertDialog.Builder(this).setTitle("稍后提醒").setItems(new String[]{"5 分钟", "10 分钟", "15 分钟", "30 分钟"},
                        (d, w) -> { book.put("snooze", new String[]{"5", "10", "15", "30"}[w]); render(); }).show());
        btn(bell, "锁屏没有响？", WHITE, MUTED, () -> info("提醒排查",
                "检查通知权限、锁屏显示和渠道铃声，再检查准点提醒权限。锁屏试响失败时再查看手机管家的自启动、后台运行和省电限制。重启后先解锁一次；在系统设置里强行停止应用后，请重新打开。"));
        LinearLayout wechat = card(body, WHITE); label(wechat, "微信消息 · 可选", 20, INK, true);
        label(wechat, "分享照片无需绑定。发给本人微信的辅助提醒使用 PushPlus 服务号。",
                14, MUTED, false);
        btn(wechat, MessengerJob.enabled(this) ? "关闭微信辅助提醒" : "绑定微信提醒",
                MINT, DARK, this::wx);
        if (MessengerJob.enabled(this)) {
            btn(wechat, "试发微信提醒", WHITE, DARK,
                    () -> { MessengerJob.enqueue(this, "test", 0, Timing.now() + 600_000); toast("已加入发送队列，请在微信核对"); });
            label(wechat, book.get("wxStatus", "尚未发送提醒"), 13, MUTED, false);
        }
        LinearLayout data = card(body, WHITE); label(data, "备份与导出", 20, INK, true);
        label(data, "完整备份包含照片，卸载或换机前请保存到应用以外的位置。",
                14, MUTED, false);
        btn(data, "导出完整备份 ZIP", MINT, DARK,
                () -> create(BACKUP, "application/zip", "饮有时备份.zip"));
        btn(data, "导出明细 CSV", WHITE, DARK, () -> create(CSV, "text/csv", "饮有时明细.csv"));
    }
    void wx() {
        // Turning it off stores an empty token.
        if (MessengerJob.enabled(this)) confirm("关闭微信提醒？", "将清除当前账号在这台手机上的微信提醒凭证。", "关闭", () -> {
            try { MessengerJob.token(this, ""); render(); } catch (Exception e) { toast("关闭失败"); }
        });
        else {
            EditText token = new EditText(this); token.setSingleLine();
            token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new AlertDialog.Builder(this).setTitle("绑定微信辅助提醒")
                    .setMessage("填写自己的 PushPlus Token。凭据加密保存在本机，只向 pushplus.plus 发送通用提醒。")
                    .setView(token).setNegativeButton("取消", null)
                    .setPositiveButton("绑定", (dialog, which) -> {
                        try {
                            String value = token.getText().toString().trim();
                            // Accepts only 16 to 80 ASCII letters or digits; otherwise nothing is
                            // saved.
                            if (!value.matches("[a-zA-Z0-9]{16,80}")) { toast("请核对 Token"); return; }
                            MessengerJob.token(this, value); render();
                        } catch (Exception e) { toast("保存凭据失败"); }
                    }).show();
        }
    }
    void system(Intent i) {
        // When no activity handles the intent, the app details screen is opened instead.
        try { startActivity(i); }
        catch (ActivityNotFoundException e) { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }
    }
    void requestAlerts() {
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The "asked" flag separates a first request, where no rationale is due, from a later
            // refusal; only the latter goes to app settings.
            if (getPreferences(MODE_PRIVATE).getBoolean("asked", false) &&
                    !shouldShowRequestPermissionRationale(POST_NOTIFICATIONS))
                system(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            else { getPreferences(MODE_PRIVATE).edit().putBoolean("asked", true).apply();
                requestPermissions(new String[]{POST_NOTIFICATIONS}, 40); }
        }
    }

    void pick(int code, String mime) {
        // PICK uses the system photo picker on API 33+; other codes and older versions use the
        // document picker.
        Intent i = code == PICK && Build.VERSION.SDK_INT >= 33 ? new Intent(MediaStore.ACTION_PICK_IMAGES) :
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        try { startActivityForResult(i, code); }
        catch (ActivityNotFoundException e) {
            // Without a photo picker, PICK retries with the document picker for images.
            if (code == PICK) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK);
            else toast("未找到文件选择器");
        }
    }
    void create(int code, String mime, String name) { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name), code); }
    void camera() {
        // cam is set before launch so onActivityResult can find or delete the file.
        Uri dest = Pictures.uri(this, "camera", cam = Book.uid());
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, dest)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // ClipData lets the read and write grants reach the camera app.
        i.setClipData(ClipData.newRawUri("照片", dest));
        try { startActivityForResult(i, CAMERA); } catch (ActivityNotFoundException e) { toast("未找到系统相机，可从相册选择"); }
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (result != RESULT_OK) {
            // A cancelled or failed capture deletes the unused camera file.
            if (code == CAMERA && !cam.isEmpty()) Pictures.file(this, "camera", cam).delete();
            return;
        }
        if (code == Cloud.SELECT && data != null) { cloud.parse(data); return; }
        Uri uri = data == null ? null : data.getData();
        // item and cam are copied because the task callbacks run later, when the fields may
        // differ.
        String id = item, camera = cam;
        if (code == PICK || code == CAMERA) {
            if (code == PICK && uri == null) return;
            task(() -> { try { Pictures.attach(this, id, code == CAMERA ? Pictures.uri(this, "camera", camera) : uri); }
                finally { if (code == CAMERA) { Pictures.file(this, "camera", camera).delete();
                    revokeUriPermission(Pictures.uri(this, "camera", camera), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } }
                // The follow-up focuses the slot that owns the photographed item.
                return "照片已保存，可点缩略图分享"; }, () -> { focus = book.scalar("SELECT slot FROM items WHERE id=?", "", id); render(); });
        } else if (uri == null) return;
        else if (code == BACKUP) task(() -> Archive.backup(this, uri), this::render);
        else if (code == RESTORE) task(() -> Archive.restore(this, uri), () -> { day = current(); render(); });
        else if (code == CSV) task(() -> Archive.csv(this, uri), this::render);
        else if (code == TEMPLATE) task(() -> {
            // Reads at most 1 << 20 = 1,048,576 bytes.
            String text = Book.read(getContentResolver().openInputStream(uri), 1 << 20);
            // Parsing and fetching "rules" throws on bad input, so template is set only for valid
            // JSON with a rules array.
            new JSONObject(text).getJSONArray("rules"); template = text; return "已选择模板";
        }, this::render);
        else if (code == SAVE) { String source = share; task(() -> {
            try (InputStream in = getContentResolver().openInputStream(Uri.parse(source));
                 OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { Pictures.copy(in, out, 64 << 20); }
            return "图片已保存"; }, this::render); }
    }

    void gallery(String id) {
        LinearLayout l = col(); pad(l, 14, 10);
        ScrollView sv = new ScrollView(this); sv.addView(l);
        // The dialog is built before the loop so each button can dismiss it.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("本次照片").setView(sv).setNegativeButton("返回", null).create();
        try (Cursor c = book.rows("SELECT id FROM photos WHERE item=? ORDER BY stamp", id)) {
            // With no photos only a toast is shown and the dialog never opens.
            if (c.getCount() == 0) { toast("本次还没有照片"); return; }
            while (c.moveToNext()) {
                String photo = c.getString(0); ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER); l.addView(iv, -1, dp(150));
                try { File th = Pictures.file(this, "thumb", photo);
                    // Prefers the thumbnail file and falls back to loading the full photo with 300
                    // as the size argument.
                    iv.setImageBitmap(th.exists() ? BitmapFactory.decodeFile(th.getPath()) :
                            Pictures.load(Pictures.file(this, "photos", photo), 300)); } catch (Exception ignored) {}
                btn(l, "预览与分享", MINT, DARK, () -> { d.dismiss(); preview(id, photo, false); });
                btn(l, "删除这张照片", WHITE, MUTED, () -> { d.dismiss(); confirm("删除这张照片？", "已同步的照片将在下次同步时从云端移除。", "删除", () -> {
                    // Runs before the delete, because its subquery finds the item through the
                    // photo row.
                    book.getWritableDatabase().execSQL("UPDATE items SET edited=? WHERE id=(SELECT item FROM photos WHERE id=?)", new Object[]{Timing.now(), photo});
                    book.getWritableDatabase().delete("photos", "id=?", new String[]{photo});
                    Pictures.file(this, "photos", photo).delete(); Pictures.file(this, "thumb", photo).delete();
                    // The sync job is queued so the removal reaches the cloud.
                    JournalJob.queue(this); render(); }); });
            }
        } d.show();
    }

    void preview(String id, String photo, boolean card) {
        // Card mode swaps the photo URI for a generated card; share keeps whichever URI is shown.
        task(() -> { Uri uri = Pictures.uri(this, "photos", photo); if (card) {
            try (Cursor c = book.rows("SELECT s.day,s.title,i.state,i.actual FROM items i JOIN slots s ON s.id=i.slot WHERE i.id=?", id)) {
                // Caption is "day N · title" plus the actual time for done items, otherwise a
                // not-yet-confirmed note.
                c.moveToFirst(); uri = Pictures.card(this, photo, "第 " + c.getInt(0) + " 天 · " + c.getString(1),
                        c.getString(2).equals("done") ? "已记录   " + fmt(c.getLong(3), "MM/dd HH:mm") : "尚未确认完成");
            } } share = uri.toString(); return ""; }, () -> {
            Uri uri = Uri.parse(share); ImageView iv = new ImageView(this); iv.setAdjustViewBounds(true);
            iv.setMaxHeight(dp(420)); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image file is found from the URI's first path segment as folder and last segment
            // as name.
            try { iv.setImageBitmap(Pictures.load(Pictures.file(this, uri.getPathSegments().get(0), uri.getLastPathSegment()), 800)); } catch (Exception ignored) {}
            new AlertDialog.Builder(this).setTitle(card ? "打卡卡片" : "本次照片").setView(iv)
                    .setPositiveButton("分享", (dialog, which) -> {
                        Intent i = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setClipData(ClipData.newRawUri("饮有时", uri));
                        startActivity(Intent.createChooser(i, "选择微信好友或其他应用"));
                    }).setNegativeButton("保存图片", (dialog, which) -> create(SAVE, "image/jpeg", "饮有时照片.jpg"))
                    .setNeutralButton(card ? "看照片" : "生成卡片", (dialog, which) -> preview(id, photo, !card)).show();
        });
    }

    void manual() {
        LinearLayout l = col(); pad(l, 16, 6);
        // Defaults are 30 days and 09:00,18:00.
        EditText days = cloud.field(l, "持续天数", "30"), times = cloud.field(l, "时间，用逗号分隔", "09:00,18:00");
        EditText note = cloud.field(l, "饮品和冲调说明", "");
        new AlertDialog.Builder(this).setTitle("每天重复的提醒").setView(l)
                .setNegativeButton("取消", null).setPositiveButton("下一步", (dialog, which) -> {
                    try {
                        // Any failed check, parse or JSON step throws and ends in one toast,
                        // leaving template unchanged.
                        int n = Integer.parseInt(cloud.value(days)); if (n < 1 || n > 365 || cloud.value(note).isEmpty()) throw new Exception();
                        JSONArray rules = new JSONArray();
                        // Splits on ASCII or full-width commas, so "09:00，18:00" yields two times.
                        for (String value : cloud.value(times).split("[,，]")) {
                            // LocalTime.parse needs ISO form such as 09:00; toString writes the
                            // time back in ISO form.
                            String time = LocalTime.parse(value.trim()).toString();
                            JSONObject action = new JSONObject().put("key", "drink").put("title", "饮用")
                                    .put("detail", cloud.value(note));
                            // Keys are numbered in order, so "09:00,18:00" gives cup0 at 09:00 and
                            // cup1 at 18:00, each on days 1 to n.
                            rules.put(new JSONObject().put("key", "cup" + rules.length()).put("label", "日常饮用")
                                    .put("time", time).put("parity", "all").put("from", 1).put("to", n)
                                    .put("actions", new JSONArray().put(action)));
                        }
                        // A non-empty template moves setup to step two on render.
                        template = new JSONObject().put("format", 1).put("rules", rules).toString(); render();
                    } catch (Exception e) { toast("请填 1–365 天、HH:mm 时刻及饮品说明"); }
                }).show();
    }

    /**
     * Callback for the time picker's HH:mm text.
     */
    interface Choice { void set(String value); }
    /**
     * Callback for the bedtime dialog: time plus offset 0 or 1.
     */
    interface Bed { void set(String value, int offset); }
}
