/*
 * Launches FilePickerActivity with picking options and routes its result back to a single stored
 * callback. chooseFile stores the callback in a process-wide field, normalizes the extensions and
 * starts the activity for a result. The host must forward onActivityResult to
 * handleActivityResult, which takes the callback out once and reports success or cancel. Only one
 * request can be pending, because a second chooseFile call replaces the earlier callback.
 */
package cn.valrorio.common.utils.FilePicker

import android.app.Activity
import android.content.Intent

import java.io.Serializable
import java.util.Locale

object UniChooseFile {
    const val REQUEST_CODE_CHOOSE = 12103
    const val EXTRA_MAX_COUNT = "file_picker_max_count"
    const val EXTRA_TYPE = "file_picker_type"
    const val EXTRA_EXTENSIONS = "file_picker_extensions"
    const val EXTRA_RESULT_ITEMS = "file_picker_result_items"

    /**
     * Holds at most one callback between chooseFile and handleActivityResult.
     */
    private var pendingCallback: Callback? = null

    /**
     * With the defaults, the picker offers one PDF file.
     */
    data class Options(
        val maxCount: Int = 1,
        val type: String = "application/pdf",
        val extensions: Set<String> = setOf("pdf")
    ) : Serializable

    data class FileItem(
        val uri: String,
        val name: String,
        val size: Long,
        val mimeType: String,
        val extension: String,
        val modifiedTime: Long,
        val createdTime: Long
    ) : Serializable

    interface ResultCallback {
        fun onSuccess(result: ChooseFileResult)
    }

    interface FailCallback {
        fun onFail(errMsg: String)
    }

    /**
     * The empty onFail lets callers implement only onSuccess, and cancels are then ignored.
     */
    interface Callback : ResultCallback, FailCallback {
        override fun onFail(errMsg: String) = Unit
    }

    data class ChooseFileResult(
        val tempFilePaths: List<String>,
        val files: List<FileItem>
    )

    fun chooseFile(
        activity: Activity,
        options: Options = Options(),
        callback: Callback
    ) {
        pendingCallback = callback
        /**
         * For example, " .PDF " becomes "pdf", and blank entries are dropped.
         */
        val extensions = options.extensions
            .map { it.trim().lowercase(Locale.ROOT).removePrefix(".") }
            .filter { it.isNotBlank() }
            .toTypedArray()
        val intent = Intent(activity, FilePickerActivity::class.java).apply {
            // A maxCount of 0 or less is sent as 1.
            putExtra(EXTRA_MAX_COUNT, options.maxCount.coerceAtLeast(1))
            putExtra(EXTRA_TYPE, options.type)
            putExtra(EXTRA_EXTENSIONS, extensions)
        }
        activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE)
    }

    /**
     * 在 Activity/Fragment 的 onActivityResult 中调用
     * @return true 表示已处理
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE_CHOOSE) return false
        val callback = pendingCallback
        // The field is cleared before any branch runs, so the callback fires at most once and is
        // never reused by a later result.
        pendingCallback = null
        // The result is still reported as handled because the request code matched.
        if (callback == null) return true

        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onFail("chooseFile:fail cancel")
            return true
        }

        // A missing extra or one of another type counts as an empty list and is reported as a
        // cancel.
        val files = data.getSerializableExtra(EXTRA_RESULT_ITEMS) as? ArrayList<FileItem> ?: arrayListOf()
        if (files.isEmpty()) {
            callback.onFail("chooseFile:fail cancel")
            return true
        }

        callback.onSuccess(
            ChooseFileResult(
                tempFilePaths = files.map { it.uri },
                files = files
            )
        )
        return true
    }
}
