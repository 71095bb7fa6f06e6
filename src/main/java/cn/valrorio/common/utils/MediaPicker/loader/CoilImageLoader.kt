/*
 * Shows media-picker images in ImageViews through Coil. The thumbnail and preview entry points
 * both call one private loader. That loader picks a Uri or a File as the request data, sizes the
 * request to the given width and height, and enqueues it with a shared placeholder and error
 * drawable.
 */
package cn.valrorio.common.utils.MediaPicker.loader

import android.app.Activity
import android.net.Uri
import android.widget.ImageView

import cn.valrorio.common.R

import coil.Coil
import coil.request.ImageRequest

import java.io.File

class CoilImageLoader : ImageLoader {
    override fun displayImage(
        activity: Activity,
        path: String,
        imageView: ImageView,
        width: Int,
        height: Int
    ) {
        loadImage("thumb", activity, path, imageView, width, height)
    }

    override fun displayImagePreview(
        activity: Activity,
        path: String,
        imageView: ImageView,
        width: Int,
        height: Int
    ) {
        loadImage("preview", activity, path, imageView, width, height)
    }

    override fun clearMemoryCache() {
    }

    private fun loadImage(
        type: String,
        activity: Activity,
        path: String,
        imageView: ImageView,
        width: Int,
        height: Int
    ) {
        // content:// and file:// paths are loaded as Uri, anything else as a local file
        val model: Any = if (path.startsWith("content://") || path.startsWith("file://")) {
            Uri.parse(path)
        } else {
            File(path)
        }

        // Both the loader and the request use the ImageView's context rather than the activity
        // argument.
        val imageLoader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(model)
            .target(imageView)
            .apply {
                crossfade(false)
                size(width, height)
                placeholder(R.drawable.ic_default_image)
                error(R.drawable.ic_default_image)
            }
            .build()
        // This returns at once, and Coil sets the image on the target later.
        imageLoader.enqueue(request)
    }
}
