/*
 * Home screen widget that shows the next scheduled slot from the book and opens that slot when
 * tapped. update() runs on system update requests and can be called directly to refresh every
 * placed widget.
 */
package dev.sellero.friends;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

public class Tile extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) { update(context); }

    static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, Tile.class);
        // Skips all database work when no widget is placed.
        int[] ids = manager.getAppWidgetIds(component);
        if (ids.length == 0) return;
        Book book = Book.of(context);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);
        String slot = "", title = "饮有时", body = book.ready() ? "今天的记录随时可查看" : "轻点设置你的方案";
        // Until the book is ready, or when no next row exists, the defaults stay and the tap
        // intent gets an empty slot.
        if (book.ready()) try (Cursor row = book.next(Timing.now())) {
            if (row.moveToFirst()) {
                slot = row.getString(0);
                // Uses column 0 as the slot id, column 1 as text, column 2 as epoch millis and
                // column 4 as the day number.
                title = "第 " + row.getInt(4) + " 天 · " + row.getString(1);
                Instant when = Instant.ofEpochMilli(row.getLong(2));
                // The time is shown in the book's zone, followed by one item detail for the slot,
                // with drink items preferred.
                body = when.atZone(book.zone()).format(DateTimeFormatter.ofPattern("MM/dd HH:mm"))
                        + "  " + book.scalar("SELECT detail FROM items WHERE slot=? ORDER BY CASE kind WHEN 'drink' THEN 0 ELSE 1 END LIMIT 1", "", slot);
            }
        }
        view.setTextViewText(R.id.tileTitle, title);
        view.setTextViewText(R.id.tileBody, body);
        view.setOnClickPendingIntent(R.id.tile, Bell.open(context, slot));
        // Updating the placed ids, rather than the provider, also reaches hosts that keep widgets by id.
        manager.updateAppWidget(ids, view);
    }
}
