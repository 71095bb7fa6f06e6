/*
 * Lets the user pick one or more videos through the shared ImagePicker and hands back readable
 * file paths. chooseVideo stores the callback and options in this object, configures the picker
 * for multi-select video with no crop or camera, and opens ImageGridActivity. The host activity
 * must forward onActivityResult to handleActivityResult. That method clears the stored state and
 * resets the picker. It then filters, caps and copies the picked items on a worker thread and
 * reports on the UI thread. Only one request can be pending, because a second chooseVideo call
 * replaces the first callback.
 */
package cn.valrorio.common.utils.MediaPicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem
import cn.valrorio.common.utils.MediaPicker.loader.CoilImageLoader
import cn.valrorio.common.utils.MediaPicker.ui.ImageGridActivity
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable

object UniChooseVideo {

    /**
     * handleActivityResult uses this code to recognise its own result and ignores every other
     * code.
     */
    const val REQUEST_CODE_CHOOSE = 12102

    /**
     * Extension entries must be lowercase with no dot, such as "mp4", because they are compared
     * against the lowercased, dot-stripped item extension.
     */
    data class Options(
        val count: Int = 1,
        val extension: Set<String> = emptySet()
    )

    data class ChooseVideoResult(
        val tempFilePaths: List<String>
    )

    interface ResultCallback {
        fun onSuccess(result: ChooseVideoResult)
    }

    interface FailCallback {
        fun onFail(errMsg: String)
    }

    /**
     * The empty onFail default means callers only have to implement onSuccess.
     */
    interface Callback : ResultCallback, FailCallback {
        override fun onFail(errMsg: String) {}
    }

    /**
     * These two fields hold the single outstanding request, and chooseVideo overwrites them.
     */
    private var pendingCallback: Callback? = null
    private var pendingOptions: Options? = null

    fun chooseVideo(activity: Activity, options: Options = Options(), callback: Callback) {
        pendingCallback = callback
        pendingOptions = options

        ImagePicker.getInstance().apply {
            imageLoader = CoilImageLoader()
            // 1 = video media type
            setMediaType(1)
            isCrop = false
            isMultiMode = true
            // A count of 0 or -3 still allows one selection.
            selectLimit = options.count.coerceAtLeast(1)
            isShowCamera = false
            // The picker is a shared singleton, so selections left over from an earlier session
            // are cleared here.
            clearSelectedImages()
        }

        activity.startActivityForResult(
            Intent(activity, ImageGridActivity::class.java),
            REQUEST_CODE_CHOOSE
        )
    }

    /**
     * Returns true for REQUEST_CODE_CHOOSE even when no callback is waiting, so the caller should
     * stop dispatching; the callback itself fires later.
     */
    fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        if (requestCode != REQUEST_CODE_CHOOSE) {
            return false
        }

        val callback = pendingCallback
        val options = pendingOptions ?: Options()
        // The state is cleared before any outcome, so a repeated delivery finds no callback and
        // returns without reporting twice.
        pendingCallback = null
        pendingOptions = null
        // Restore the picker to its default (image) media type
        ImagePicker.getInstance().setMediaType(0)

        if (callback == null) {
            return true
        }

        // 1005: picker closed with the back button
        if (resultCode == Activity.RESULT_CANCELED || resultCode == ImagePicker.RESULT_CODE_BACK) {
            callback.onFail("chooseVideo:fail cancel")
            return true
        }

        // File copying is blocking I/O, so it runs off the main thread.
        Thread {
            // 1004: picker returned selected items
            val tempFilePaths = if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                val selected = extractItems(data)
                    .filter { matchesFileExtensions(it, options.extension) }
                    .take(options.count.coerceAtLeast(1))
                selected
                    .mapNotNull { copyVideoToTempFile(activity, it) }
            } else {
                emptyList()
            }

            activity.runOnUiThread {
                if (tempFilePaths.isEmpty()) {
                    callback.onFail("chooseVideo:fail no videos")
                } else {
                    callback.onSuccess(ChooseVideoResult(tempFilePaths))
                }
            }
        }.start()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun extractItems(data: Intent?): List<ImageItem> {
        if (data == null) {
            return emptyList()
        }

        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data.getSerializableExtra(
                "extra_result_items",
                Serializable::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            data.getSerializableExtra("extra_result_items")
        }

        // A missing extra or an extra of the wrong type yields an empty list, which ends in the
        // "no videos" failure.
        return (raw as? ArrayList<ImageItem>) ?: emptyList()
    }

    /**
     * A copy of the content URI is preferred. Otherwise the item's own path is returned, uncopied,
     * if it is readable and non-empty.
     */
    private fun copyVideoToTempFile(activity: Activity, item: ImageItem): String? {
        val uri = item.uri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        if (uri != null) {
            val copied = copyUriToTempFile(activity, uri, item)
            if (copied != null) {
                return copied
            }
        }

        val file = File(item.path)
        return if (file.exists() && file.canRead() && file.length() > 0) {
            file.absolutePath
        } else {
            null
        }
    }

    private fun copyUriToTempFile(activity: Activity, uri: Uri, item: ImageItem): String? {
        return try {
            val tempDir = File(activity.cacheDir, "uniapp_temp")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }

            // A timestamp plus a random four-digit suffix keeps names apart when several items are
            // copied within the same millisecond.
            val targetFile = File(
                tempDir,
                "uniapp_video_${System.currentTimeMillis()}_${(1000..9999).random()}.${videoExtension(item)}"
            )

            activity.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            } ?: return null

            // A zero-length copy counts as a failure.
            if (targetFile.exists() && targetFile.length() > 0) {
                targetFile.absolutePath
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The name is tried first, then the path, then the MIME type, and "mp4" is the default. For
     * example, name "clip.MOV" gives "mov", and a name with no dot plus path "a.mp4" gives "mp4".
     */
    private fun videoExtension(item: ImageItem): String {
        sequenceOf(item.name, item.path)
            .filterNotNull()
            .filterNot { it.isBlank() }
            .mapNotNull { File(it).extension.takeIf { ext -> ext.isNotBlank() } }
            .firstOrNull()
            ?.let { return it.lowercase() }

        return item.mimeType
            ?.takeIf { it.isNotBlank() }
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: "mp4"
    }

    private fun matchesFileExtensions(item: ImageItem, extensions: Set<String>): Boolean {
        if (extensions.isEmpty()) {
            return true
        }
        // Only a MIME-derived extension can come back from videoExtension un-lowercased, so this
        // call covers that case.
        val extension = videoExtension(item).lowercase()
        return extension.removePrefix(".") in extensions
    }
}
