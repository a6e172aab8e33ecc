/*
 * Loads photo thumbnails away from the main thread, one at a time on a shared single-thread
 * executor, and hands each bitmap back on the activity's UI thread.
 */
package dev.sellero.friends;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PicturesWorker {
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    static void loadThumbnail(Home home, String id, ImageView view) {
        Book book = home.book;
        queue.execute(() -> {
            try {
                Bitmap small = Pictures.load(Pictures.file(home, book.scope, "photos", id), 300);
                home.runOnUiThread(() -> {
                    // The book captured at request time must still be current, the activity alive
                    // and the view attached; otherwise the decoded bitmap is recycled and not
                    // shown.
                    if (home.book == book && !home.isDestroyed() && view.isAttachedToWindow())
                        view.setImageBitmap(small);
                    else small.recycle();
                });
            } catch (IOException ignored) {
                home.runOnUiThread(() -> view.setContentDescription("图片暂时无法加载"));
            }
        });
    }
}
