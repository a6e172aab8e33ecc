/*
 * Builds the scrolling page for one day of the schedule from database rows: a header with a
 * seven-day strip and a progress bar, optional banners, a featured card for the current or next
 * slot, totals, and a section per slot. Create it once per render, then call show(), which draws
 * everything in order into home.body. The sheet shares state with home through its fields focus,
 * expanded, day, item and tab, and it changes that state from click handlers before calling
 * home.render(). The value now is fixed when the sheet is built, so every "is it due" check on the
 * page uses the same instant.
 */
package dev.sellero.friends;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class DaySheet {
    private static final int LIGHT = 0xffeef4ed;
    private static final int PEAR = 0xffdafa9d;
    private static final int FADED = 0xffc6e3d8;
    private final Home home;
    private final Book book;
    private final int day;
    private final LocalDate date;
    private final LinearLayout page;
    private final long now = Timing.now();
    private final boolean today;

    DaySheet(Home home) {
        this.home = home;
        book = home.book;
        day = home.day;
        // Day numbers are 1-based: day 1 is book.start() itself.
        date = book.start().plusDays(day - 1);
        page = home.body;
        today = day == book.today();
    }

    private List<Slot> slots() {
        List<Slot> result = new ArrayList<>();
        // Returns one row per slot of this day that has at least one item, because of the inner
        // join. Column 2 is the later of due and snooze, so a snoozed slot is sorted, featured and
        // timed by its snooze time. Column 4 counts pending items and column 5 counts drink items
        // that are no longer pending. The column order must match the Slot constructor.
        try (Cursor cursor = book.rows("SELECT s.id,s.title,MAX(s.due,s.snooze),s.optional,SUM(i.state='pending'),SUM(i.kind='drink' AND i.state!='pending') FROM slots s JOIN items i ON i.slot=s.id WHERE s.day=? GROUP BY s.id ORDER BY 3,s.rowid", day + "")) {
            while (cursor.moveToNext()) result.add(new Slot(cursor));
        }
        return result;
    }

    private Slot featured(List<Slot> slots) {
        Slot current = null, next = null;
        for (Slot slot : slots) {
            // Only non-optional slots that still have pending items and no handled drink can be
            // featured.
            if (!slot.pending || slot.optional || slot.finished) continue;
            // A slot stays current for up to an hour after it is due.
            if (slot.due <= now && now - slot.due < 3600000) current = slot;
            // Only the first future slot is kept as next.
            if (slot.due > now && next == null) next = slot;
        }
        return current != null ? current : next;
    }

    private void track(LinearLayout layout, int value, int max, int color, int background) {
        LinearLayout track = home.row(layout);
        track.setBackground(home.bg(background, 4));
        track.getLayoutParams().height = home.dp(6);
        // The fill's weight against this weight sum gives its share of the width, so day 3 of 10
        // fills 30%. Clamping max to 1 keeps a zero total from giving a zero weight sum.
        track.setWeightSum(Math.max(1, max));
        View fill = new View(home);
        fill.setBackground(home.bg(color, 4));
        track.addView(fill, new LinearLayout.LayoutParams(0, -1, Math.max(0, value)));
    }

    private TextView spread(LinearLayout layout, String text, int size, int color, boolean bold) {
        TextView label = home.label(layout, text, size, color, bold);
        // A zero width with weight 1 lets the label take the row's free space, which pushes any
        // later views to the right edge.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        return label;
    }

    private void header() {
        LinearLayout header = home.row(page);
        header.setGravity(Gravity.CENTER_VERTICAL);
        spread(header, "饮有时", 20, Screen.DARK, true);
        TextView title = home.label(header, date.format(DateTimeFormatter.ofPattern("M 月 d 日  EEE", Locale.CHINA)) + "  ▾", 15, Screen.DARK, true);
        home.pad(title, 6, 10);
        title.setOnClickListener(view -> home.date(date, picked -> home.go(Timing.day(book.start(), picked))));

        home.gap(page, 9);
        LinearLayout strip = home.row(page);
        // Shows days day-3 to day+3, shifted left near the end and clamped at day 1. With a
        // duration of 30 and day 29: min(26, 24) = 24, so days 24–30 are shown. With day 2: max(1,
        // -1) = 1, so days 1–7. A duration under 7 is cut off by the loop bound.
        int start = Math.max(1, Math.min(day - 3, book.duration() - 6));
        for (int number = start; number < start + 7 && number <= book.duration(); number++) {
            LocalDate value = book.start().plusDays(number - 1);
            boolean active = number == day;
            // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday and picks one
            // character from the string. The book's current day shows its own marker instead.
            TextView cell = spread(strip, (number == book.today() ? "今" : "一二三四五六日".substring(value.getDayOfWeek().getValue() - 1, value.getDayOfWeek().getValue())) + "\n" + value.getDayOfMonth(), 14, active ? Color.WHITE : Screen.INK, active || number == book.today());
            cell.setGravity(Gravity.CENTER);
            home.pad(cell, 0, 6);
            cell.setBackground(home.bg(active ? Screen.DARK : number == book.today() ? Screen.MINT : Screen.PAPER, 14));
            cell.setContentDescription(value.toString());
            int selected = number;
            cell.setOnClickListener(view -> home.go(selected));
        }

        home.gap(page, 15);
        LinearLayout progress = home.row(page);
        spread(progress, "第 " + day + " / " + book.duration() + " 天", 15, Screen.INK, true);
        home.label(progress, home.phase(day), 14, Screen.DARK, true);
        home.gap(page, 6);
        track(page, day, book.duration(), Screen.DARK, 0xffdce5db);
        home.gap(page, 15);
    }

    private void totals() {
        try (Cursor cursor = book.rows("SELECT count(*),sum(i.state='done') FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=? AND s.optional=0", day + "")) {
            // No rows, or no non-optional items, draws nothing; this also avoids dividing by a
            // zero count below.
            if (!cursor.moveToFirst() || cursor.getInt(0) == 0) return;
            int count = cursor.getInt(0), done = cursor.getInt(1);
            LinearLayout layout = home.row(page);
            spread(layout, today ? "今日进度" : "当日进度", 17, Screen.INK, true);
            // The percentage is rounded, so 3 of 8 done is 37.5, shown as 38%.
            home.label(layout, done + " / " + count + " 项完成   ·   " + Math.round(done * 100f / count) + "%", 14, Screen.DARK, true);
            home.gap(page, 7);
            track(page, done, count, 0xff61a670, 0xffdde4d9);
            home.gap(page, 14);
        }
    }

    /**
     * The timer reschedules itself about once a minute. It runs until the label is detached, the
     * page is replaced, or the due time is reached.
     */
    private void timer(TextView label, long due) {
        // Stop old minute-updates as soon as the screen or selected day changes.
        if (!label.isAttachedToWindow() || home.body != page) return;
        long delta = due - Timing.now();
        if (delta <= 0) {
            label.setText("现在到点");
            return;
        }
        // Rounds up to whole minutes: 61 seconds left shows 2 minutes, and 1 ms shows 1 minute.
        long minutes = (delta + 59999) / 60000;
        // 125 minutes shows hours and minutes (2 and 5), while exactly 120 shows only the hours
        // part. The delay is capped at delta so the final call lands on the due time.
        label.setText("还有 " + (minutes >= 60 ? minutes / 60 + " 小时 " : "") + (minutes % 60 != 0 ? minutes % 60 + " 分钟" : ""));
        label.postDelayed(() -> timer(label, due), Math.min(delta, 60000));
    }

    private String clock(Slot slot) {
        // Adds the next-day prefix when the due time, in the book's zone, falls on a later date
        // than this sheet, such as a 00:30 slot that belongs to the previous evening.
        return (Instant.ofEpochMilli(slot.due).atZone(book.zone()).toLocalDate().isAfter(date) ? "次日 " : "") + home.fmt(slot.due, "HH:mm");
    }

    private void section(Slot slot, boolean featured) {
        LinearLayout section = home.card(page, featured ? Screen.DARK : Color.WHITE);
        // Focus is cleared so the scroll happens only once. The post lets layout finish, so
        // getTop() is valid.
        if (home.focus.equals(slot.id)) {
            home.focus = "";
            section.post(() -> home.scroll.smoothScrollTo(0, section.getTop()));
        }
        boolean overdue = slot.pending && !slot.optional && slot.due < now;
        LinearLayout heading = home.row(section);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        if (featured) {
            spread(heading, slot.due <= now ? "当前安排" : "下一次", 14, FADED, true);
            TextView countdown = home.label(heading, "", 14, PEAR, true);
            // Posted so the first run happens after attachment; a direct call would see the label
            // detached and stop at once.
            countdown.post(() -> timer(countdown, slot.due));
            home.label(section, clock(slot) + "  " + slot.title, 26, Color.WHITE, true);
        } else {
            spread(heading, (slot.optional ? "" : clock(slot) + "   ") + slot.title, 17, Screen.INK, true);
            TextView state = home.label(heading, slot.optional ? "可选" : !slot.pending ? "已处理" : overdue ? "待补记" : "待记录", 12, overdue ? 0xff85500e : Screen.DARK, true);
            state.setBackground(home.bg(overdue ? Screen.GOLD : LIGHT, 10));
            home.pad(state, 9, 4);
        }
        // The last column is the newest photo's id for each item, or null if there is none.
        try (Cursor cursor = book.rows("SELECT i.id,i.kind,i.title,i.detail,i.state,i.actual,(SELECT id FROM photos WHERE item=i.id ORDER BY stamp DESC LIMIT 1) FROM items i WHERE slot=? ORDER BY i.rowid", slot.id)) {
            while (cursor.moveToNext()) action(section, slot, cursor, featured);
        }
    }

    private void action(LinearLayout section, Slot slot, Cursor cursor, boolean featured) {
        String id = cursor.getString(0), kind = cursor.getString(1), title = cursor.getString(2), detail = cursor.getString(3);
        String state = cursor.getString(4), photo = cursor.getString(6);
        long actual = cursor.getLong(5);
        boolean drink = kind.equals("drink"), pending = state.equals("pending");
        int ink = featured ? Color.WHITE : Screen.INK, quiet = featured ? FADED : Screen.MUTED;

        home.gap(section, 10);
        // The divider goes only between items, never above the first one.
        if (!cursor.isFirst()) {
            View line = new View(home);
            line.setBackgroundColor(featured ? 0xff427066 : 0xffe3eae3);
            section.addView(line, -1, home.dp(1));
            home.gap(section, 8);
        }
        LinearLayout row = home.row(section);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Any non-pending state other than "done" is shown as skipped.
        String heading = pending ? title : title + (state.equals("done") ? "   ✓  " + home.fmt(actual, "HH:mm") + " 已完成" : "   已跳过");
        spread(row, heading, 15, pending ? ink : quiet, true);
        // Shared by the "more" link and, for handled items, the confirm dialog's extra button.
        Runnable actionsRun = () -> home.actions(id, slot.id, detail, kind, state, actual, slot.due);
        TextView more = home.label(row, "更多  ···", 13, quiet, false);
        home.pad(more, 6, 7);
        more.setOnClickListener(view -> actionsRun.run());

        if (photo != null) {
            LinearLayout stripe = home.row(section);
            stripe.setGravity(Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(home);
            stripe.addView(image, home.dp(54), home.dp(54));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(home.bg(Screen.MINT, 9));
            image.setClipToOutline(true);
            image.setContentDescription("查看本次照片");
            File thumbnail = Pictures.file(home, "thumb", photo);
            // A cached thumbnail is decoded on this thread; otherwise loading is handed to
            // PicturesWorker with the image view.
            if (thumbnail.exists()) image.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
            else PicturesWorker.loadThumbnail(home, photo, image);
            home.btn(stripe, "查看照片与分享", Screen.MINT, Screen.DARK, () -> home.gallery(id));
            image.setOnClickListener(view -> home.gallery(id));
            home.gap(section, 6);
        }

        // Handled items get no buttons; the link is relabelled and opens a summary that can still
        // reach the full actions.
        if (!pending) {
            if (drink) home.label(section, detail, 14, quiet, false);
            more.setText("查看详情");
            more.setOnClickListener(view -> home.confirm(nameFor(title, state), detail, "更多操作", actionsRun));
            return;
        }
        if (drink) {
            // Splits only at the first separator, into two lines; a detail without the separator
            // shows as one line.
            String[] parts = detail.split(" · ", 2);
            home.label(section, parts[0], featured ? 22 : 18, ink, true);
            if (parts.length == 2) home.label(section, parts[1], 16, featured ? PEAR : Screen.DARK, true);
        } else home.label(section, detail, 15, featured ? Color.WHITE : Screen.MUTED, false);

        // Future days show items but no action buttons.
        if (day > book.today()) return;
        home.gap(section, 6);
        LinearLayout buttons = home.row(section);
        if (drink || slot.optional) {
            home.btn(buttons, "拍照 / 相册", featured ? 0xff34695e : LIGHT, featured ? Color.WHITE : Screen.DARK, () -> {
                // The item id is stored first because the camera or picker result arrives later
                // and needs to know which item it is for.
                home.item = id;
                new AlertDialog.Builder(home).setTitle("添加打卡照片").setItems(new String[]{"拍照", "从相册选择"}, (dialog, index) -> {
                    if (index == 0) home.camera();
                    else home.pick(Home.PICK, "image/*");
                }).show();
            });
            // The photo button is always child 0, because it is the first view added to buttons in
            // this branch.
            TextView photoButton = (TextView) buttons.getChildAt(0);
            // mutate() keeps the tint from reaching other users of the shared drawable.
            Drawable photoDrawable = home.getDrawable(R.drawable.photo).mutate();
            photoDrawable.setTint(featured ? Color.WHITE : Screen.DARK);
            photoButton.setCompoundDrawablesWithIntrinsicBounds(photoDrawable, null, null, null);
            photoButton.setCompoundDrawablePadding(home.dp(3));
        }
        // Past days ask for a time through home.actual; the current day marks the item done at the
        // current time.
        boolean backdate = day < book.today();
        String action = backdate ? "补记时间" : drink ? "确认已喝" : "记为完成";
        home.btn(buttons, action, featured && drink ? PEAR : featured ? 0xff34695e : Screen.MINT, featured && !drink ? Color.WHITE : Screen.DARK, () -> {
            if (backdate) home.actual(id, state, actual, slot.due);
            else home.mark(id, state, actual, "done", Timing.now());
        });
    }

    private String nameFor(String title, String state) {
        return title + (state.equals("done") ? " · 已完成" : " · 已跳过");
    }

    void show() {
        header();
        // The banner shows today only if the bell setting is off, notifications are not visible,
        // or exact alarms are unavailable. Its text reports the first of these reasons in that
        // order.
        if (today && (!Bell.visible(home) || !Bell.exact(home) || !book.get("bell", "1").equals("1")))
            home.btn(page, (!book.get("bell", "1").equals("1") ? "到点提醒已关闭" : !Bell.visible(home) ? "通知未开启" : "普通提醒可能延迟") + "  ·  前往设置", Screen.GOLD, Screen.INK, () -> {
                home.tab = 2;
                home.render();
            });
        // Before 04:00 local time, an unfinished bedtime slot from the previous day is offered.
        // Pressing it sets focus and steps back one day, so that sheet scrolls to the slot.
        if (today && day > 1 && Timing.localTime(book.zone()).isBefore(LocalTime.of(4, 0))) {
            String previous = book.scalar("SELECT id FROM slots s WHERE day=? AND tag='bed' AND EXISTS(SELECT 1 FROM items i WHERE i.slot=s.id AND i.state='pending')", "", (day - 1) + "");
            if (!previous.isEmpty()) home.btn(page, "查看昨晚的睡前记录", Screen.GOLD, Screen.INK, () -> {
                home.focus = previous;
                home.day--;
                home.render();
            });
        }
        List<Slot> slots = slots();
        Slot featured = today ? featured(slots) : null;
        if (featured != null) section(featured, true);
        else if (today && !slots.isEmpty()) {
            boolean anyPending = false;
            for (Slot slot : slots) if (!slot.optional && slot.pending) anyPending = true;
            // The "all handled" card appears only when slots exist and none of the non-optional
            // ones is pending.
            if (!anyPending) {
                LinearLayout card = home.card(page, Screen.DARK);
                home.label(card, "今天的安排已处理", 21, Color.WHITE, true);
                // Point to the next upcoming slot, if there is one.
                try (Cursor next = book.next(now)) {
                    if (next.moveToFirst()) home.label(card, "下次  " + home.fmt(next.getLong(2), "MM/dd HH:mm") + "  ·  " + next.getString(1), 15, FADED, false);
                }
            }
        }
        if (slots.isEmpty()) home.label(page, "这一天没有安排", 16, Screen.MUTED, false);
        totals();
        List<Slot> history = new ArrayList<>(), optional = new ArrayList<>();
        // The featured slot is skipped so it is not drawn twice. Pending slots, and the focused
        // slot even if handled, are drawn right away so a focus scroll has a target. Other handled
        // slots go into the collapsible history, and optional slots come last.
        for (Slot slot : slots) {
            if (slot == featured) continue;
            if (slot.optional) optional.add(slot);
            else if (slot.pending || slot.id.equals(home.focus)) section(slot, false);
            else history.add(slot);
        }
        if (!history.isEmpty()) {
            home.btn(page, "已处理时段  " + history.size() + (home.expanded ? "   收起  −" : "   展开  ＋"), Screen.MINT, Screen.DARK, () -> {
                // The scroll offset is saved before render() rebuilds the page and restored by a
                // post after the new layout.
                int preserved = home.scroll.getScrollY();
                home.expanded = !home.expanded;
                home.render();
                home.scroll.post(() -> home.scroll.scrollTo(0, preserved));
            });
            if (home.expanded) for (Slot slot : history) section(slot, false);
        }
        for (Slot slot : optional) section(slot, false);
    }

    /**
     * Holds one row of the slots() query, read by column position.
     */
    static final class Slot {
        String id, title;
        long due;
        boolean optional, pending, finished;

        Slot(Cursor result) {
            id = result.getString(0);
            title = result.getString(1);
            due = result.getLong(2);
            optional = result.getInt(3) == 1;
            // pending means at least one item is still pending; finished means at least one drink
            // item has been handled.
            pending = result.getInt(4) > 0;
            finished = result.getInt(5) > 0;
        }
    }
}
