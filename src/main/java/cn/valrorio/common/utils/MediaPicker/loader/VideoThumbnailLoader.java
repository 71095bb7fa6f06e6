/*
 * Loads video thumbnails into ImageViews off the main thread and keeps the bitmaps in a static
 * in-memory cache keyed by path. display serves a cached bitmap at once; otherwise it shows a
 * placeholder and hands the work to a two-thread pool. The worker calls createThumbnail, caches a
 * non-null result and posts back to the main thread. createThumbnail tries
 * ContentResolver.loadThumbnail on API 29 and above, and otherwise grabs a frame with
 * MediaMetadataRetriever and shrinks it with scaleToMax. The view tag under R.id.iv_thumb holds
 * the path most recently requested for that view, so a late result for an older path is dropped.
 */
package cn.valrorio.common.utils.MediaPicker.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import cn.valrorio.common.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoThumbnailLoader {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The capacity and sizeOf are both in kilobytes, giving a budget of one sixteenth of the max
     * heap; a 256 MB heap gives 262144 KB / 16 = 16384 KB.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            if (bitmap == null) {
                return 0;
            }
            return bitmap.getByteCount() / 1024;
        }
    };

    private VideoThumbnailLoader() {
    }

    public static void display(Context context, final String path, final ImageView imageView, final int width, final int height) {
        if (context == null || imageView == null || path == null || path.length() == 0) {
            return;
        }
        // The tag is set before the cache check, so a task still pending for an earlier path on
        // this view sees a different tag and skips its update.
        imageView.setTag(R.id.iv_thumb, path);

        Bitmap cached = CACHE.get(path);
        if (cached != null && !cached.isRecycled()) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(R.drawable.ic_default_image);
        // Only the application context reaches the background task, so the task holds no reference
        // to the caller's context.
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = createThumbnail(appContext, path, width, height);
                if (bitmap != null) {
                    // Failed loads are not cached, so the next display call for the same path
                    // tries again.
                    CACHE.put(path, bitmap);
                }
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        Object tag = imageView.getTag(R.id.iv_thumb);
                        // Stops a recycled view, now bound to another path, from getting this
                        // bitmap.
                        if (!path.equals(tag)) {
                            return;
                        }
                        if (bitmap == null || bitmap.isRecycled()) {
                            imageView.setImageResource(R.drawable.ic_default_image);
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap createThumbnail(Context context, String path, int width, int height) {
        Uri uri = toUri(path);
        // The requested size is clamped to at least 1 pixel each way. A null result or any
        // exception falls through to the retriever path.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Bitmap thumbnail = context.getContentResolver().loadThumbnail(uri, new Size(Math.max(width, 1), Math.max(height, 1)), null);
                if (thumbnail != null) {
                    return thumbnail;
                }
            } catch (Exception ignored) {
                // Fall back to MediaMetadataRetriever below.
            }
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("content://") || path.startsWith("file://")) {
                retriever.setDataSource(context, uri);
            } else {
                retriever.setDataSource(path);
            }
            // Takes the sync frame nearest the start of the video, which may be null.
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return scaleToMax(frame, width, height);
        } catch (Exception ignored) {
            // Any failure yields null, which display shows as the placeholder image.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static Uri toUri(String path) {
        if (path.startsWith("content://") || path.startsWith("file://")) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }

    /**
     * Shrinks to fit inside width by height and keeps the aspect ratio, but never enlarges: a
     * source already within bounds is returned as it is. For example, 1280x720 into 320x320 gives
     * scale min(0.25, 0.444) = 0.25 and a 320x180 result.
     */
    private static Bitmap scaleToMax(Bitmap source, int width, int height) {
        if (source == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int targetWidth = Math.max(width, 1);
        int targetHeight = Math.max(height, 1);
        if (sourceWidth <= targetWidth && sourceHeight <= targetHeight) {
            return source;
        }
        float scale = Math.min(targetWidth * 1f / sourceWidth, targetHeight * 1f / sourceHeight);
        int newWidth = Math.max(1, Math.round(sourceWidth * scale));
        int newHeight = Math.max(1, Math.round(sourceHeight * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        // createScaledBitmap can return the same instance, so the source is recycled only when a
        // new bitmap was made; the returned bitmap is never recycled here.
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }
}
