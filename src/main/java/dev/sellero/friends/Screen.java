/*
 * Base activity that builds each screen in code. reset() replaces the content with a column that
 * holds a scroll area over body and a navigation row below it. The other helpers add labels, gaps,
 * cards and buttons to these containers, sizing everything through dp(). task() runs work on a new
 * thread behind a modal progress dialog and reports the outcome on the UI thread.
 */
package dev.sellero.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

abstract class Screen extends Activity {
    static final int INK = 0xff203832, MUTED = 0xff546c62, PAPER = 0xfff4f6f1;
    static final int WHITE = 0xffffffff, MINT = 0xffdaebe0, GOLD = 0xfff3e3b9;
    static final int DARK = 0xff123f37;

    LinearLayout root, body, nav;
    ScrollView scroll;

    /**
     * Converts dp to pixels with rounding; 16 at density 2.75 gives 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout col() {
        LinearLayout out = new LinearLayout(this);
        out.setOrientation(LinearLayout.VERTICAL);
        return out;
    }

    /**
     * The new LinearLayout keeps its default horizontal orientation.
     */
    LinearLayout row(LinearLayout parent) {
        LinearLayout out = new LinearLayout(this);
        parent.addView(out);
        return out;
    }

    void pad(View view, int x, int y) {
        view.setPadding(dp(x), dp(y), dp(x), dp(y));
    }

    GradientDrawable bg(int color, int radius) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(color);
        out.setCornerRadius(dp(radius));
        return out;
    }

    void reset() {
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = col();
        root.setBackgroundColor(PAPER);
        setContentView(root);
        scroll = new ScrollView(this);
        // A height of 0 with weight 1 lets the scroll area take all the height that nav leaves
        // free.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = col();
        pad(body, 16, 12);
        scroll.addView(body);
        // nav is added after scroll, so it stays pinned below the scrolling body.
        nav = row(root);
        pad(nav, 8, 6);
        nav.setBackgroundColor(WHITE);
    }

    TextView label(LinearLayout parent, String text, int size, int color, boolean bold) {
        TextView out = new TextView(this);
        out.setText(text);
        out.setTextSize(size);
        out.setTextColor(color);
        if (bold) out.setTypeface(Typeface.DEFAULT_BOLD);
        out.setLineSpacing(dp(2), 1);
        parent.addView(out);
        return out;
    }

    void heading(String eyebrow, String title) {
        label(body, eyebrow, 13, MUTED, true);
        gap(body, 5);
        label(body, title, 33, INK, true);
        gap(body, 16);
    }

    void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), 1, dp(height));
    }

    /**
     * Each card is followed by a 10 dp gap, so consecutive cards are spaced without extra calls.
     */
    LinearLayout card(LinearLayout parent, int color) {
        LinearLayout out = col();
        out.setBackground(bg(color, 18));
        pad(out, 16, 15);
        parent.addView(out);
        gap(parent, 10);
        return out;
    }

    void btn(LinearLayout parent, String text, int color, int textColor, Runnable click) {
        TextView out = new TextView(this);
        out.setText(text);
        out.setTextSize(15);
        out.setTypeface(Typeface.DEFAULT_BOLD);
        out.setGravity(Gravity.CENTER);
        out.setTextColor(textColor);
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3056aa96), bg(color, 12), null));
        pad(out, 8, 6);
        out.setMinHeight(dp(46));
        out.setFocusable(true);
        out.setOnClickListener(view -> click.run());
        // In a horizontal parent, buttons share the width equally through weight 1; in a vertical
        // one, each spans the full width.
        LinearLayout.LayoutParams size = parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2);
        size.setMargins(dp(2), dp(3), dp(2), dp(3));
        parent.addView(out, size);
    }

    void info(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    void confirm(String title, String message, String ok, Runnable action) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(ok, (dialog, which) -> action.run()).show();
    }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    interface Work { String run() throws Exception; }

    void task(Work background, Runnable success) { task(null, background, success); }

    /**
     * The dialog cannot be cancelled, so the user waits until background finishes. Both outcomes
     * do nothing if the activity is already destroyed. background must return a non-null string;
     * an empty string means success with no toast.
     */
    void task(String waiting, Work background, Runnable success) {
        AlertDialog wait = new AlertDialog.Builder(this).setMessage(waiting)
                .setView(new ProgressBar(this)).setCancelable(false).show();
        new Thread(() -> {
            try {
                String result = background.run();
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    wait.dismiss();
                    success.run();
                    if (!result.isEmpty()) toast(result);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    wait.dismiss();
                    // Errors that have no message show a general hint about files, permissions and
                    // space.
                    info("操作未完成", error.getMessage() == null
                            ? "请检查文件、权限和可用空间" : error.getMessage());
                });
            }
        }).start();
    }
}
