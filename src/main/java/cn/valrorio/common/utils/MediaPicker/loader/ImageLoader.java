/*
 * Contract for loading a local image path into an ImageView at a requested size, with a separate
 * preview call and a way to clear cached images.
 */
package cn.valrorio.common.utils.MediaPicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

/**
 * Image Loading Interface
 */

public interface ImageLoader extends Serializable {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
