/*
 * Lets the user pick images through ImagePicker's grid activity or the camera, then reports the
 * chosen files to a callback once the host activity forwards its result to handleActivityResult.
 * chooseImage stores the callback and options in object-wide fields and starts the picker.
 * handleActivityResult takes both back, clearing them, then builds the result on the object's
 * main-thread scope and calls onSuccess or onFail. Selected images can be prepared for upload in
 * the background: prefetchSelectedImage and getOrStartPreparedPath share a cache of finished paths
 * and a map of running tasks, both keyed by source, so a source already cached or running is
 * reused rather than started again. That shared state is cleared when a new pick starts and when a
 * pick ends.
 */
package cn.valrorio.common.utils.MediaPicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import cn.valrorio.common.utils.ImageUploadPreprocessor
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.MediaPicker.bean.ImageItem
import cn.valrorio.common.utils.MediaPicker.loader.CoilImageLoader
import cn.valrorio.common.utils.MediaPicker.ui.ImageGridActivity
import java.io.File
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object UniChooseImage {
    /**
     * handleActivityResult accepts this code for the grid and ImagePicker.REQUEST_CODE_TAKE for
     * the camera; any other code is left for the caller.
     */
    const val REQUEST_CODE_CHOOSE = 12101

    interface FailCallback {
        fun onFail(errMsg: String)
    }

    data class Options(
        val count: Int = 9,
        val sizeType: List<String> = listOf("original", "compressed"),
        val sourceType: List<String> = listOf("album", "camera"),
        val permissionPurpose: String? = null
    )

    data class TempFile(
        val path: String,
        val size: Long
    )

    data class ChooseImageResult(
        val tempFilePaths: List<String>,
        val tempFiles: List<TempFile>,
        val isOriginal: Boolean = false
    )

    interface ResultCallback {
        fun onSuccess(result: ChooseImageResult)
    }

    /**
     * onFail defaults to doing nothing, so the lambda overload of chooseImage only has to supply
     * onSuccess.
     */
    interface Callback : ResultCallback, FailCallback {
        override fun onFail(errMsg: String) = Unit
    }

    /**
     * Holds one pick in flight: calling chooseImage again before a result arrives replaces the
     * callback, so only the latest caller hears back.
     */
    private var pendingCallback: Callback? = null
    private var pendingOptions: Options? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the others; Main.immediate lets
     * launches made on the main thread start without being redispatched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prepareMutex = Mutex()
    /**
     * Maps a source uri or path to the absolute path of its prepared file; blank or failed results
     * are never stored.
     */
    private val preparedCache = ConcurrentHashMap<String, String>()
    /**
     * Preparations still running, keyed the same way as preparedCache; an entry is removed once
     * its value has moved into the cache.
     */
    private val preparedTasks = ConcurrentHashMap<String, Deferred<String?>>()

    fun chooseImage(activity: Activity, options: Options = Options(), callback: Callback) {
        pendingCallback = callback
        pendingOptions = options
        clearPendingPrepareState()
        val imagePicker = ImagePicker.getInstance()
        imagePicker.setImageLoader(CoilImageLoader())
        // 0 selects image media
        imagePicker.setMediaType(0)
        imagePicker.setCrop(false)

        // Only the exact list ["camera"] skips the grid; ["album","camera"] still opens the grid,
        // with a camera tile.
        if (options.sourceType == listOf("camera")) {
            // 1001 is the request code used for capturing with the camera
            imagePicker.takePicture(activity, ImagePicker.REQUEST_CODE_TAKE)
            return
        }

        imagePicker.setMultiMode(true)
        imagePicker.setSelectLimit(options.count.coerceAtLeast(1))
        imagePicker.setShowCamera(options.sourceType.contains("camera"))
        // Drops any selection left in the shared picker from an earlier pick.
        imagePicker.clearSelectedImages()

        activity.startActivityForResult(
            Intent(activity, ImageGridActivity::class.java).apply {
                // Blank purposes are not sent, and others are trimmed, e.g. "  storage " becomes
                // "storage".
                options.permissionPurpose?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    putExtra("PERMISSION_PURPOSE", it)
                }
            },
            REQUEST_CODE_CHOOSE
        )
    }

    fun chooseImage(
        activity: Activity,
        options: Options = Options(),
        onSuccess: (ChooseImageResult) -> Unit
    ) {
        chooseImage(activity, options, object : Callback {
            override fun onSuccess(result: ChooseImageResult) = onSuccess.invoke(result)
        })
    }

    fun prefetchSelectedImage(activity: Activity, item: ImageItem?) {
        // Keys on the uri first and the path second, in the same order buildSelectionResult uses,
        // so later lookups hit the same entry; a null item or blank values return without work.
        val source = item?.uri?.takeIf { it.isNotBlank() } ?: item?.path?.takeIf { it.isNotBlank() } ?: return
        if (!preparedCache.containsKey(source) && !preparedTasks.containsKey(source)) {
            val task = scope.async(Dispatchers.IO) {
                // runCatching turns any failure in prepare into null, so nothing is cached and a
                // later request prepares the source again.
                runCatching {
                    ImageUploadPreprocessor.prepare(activity.applicationContext, source).file.absolutePath
                }.getOrNull()
            }
        // Moves the finished value into the cache and drops the task entry, so hasPreparedPath and
        // getOrStartPreparedPath find it without awaiting.
        scope.launch(Dispatchers.IO) {
            val result = task.await()
            preparedTasks.remove(source)
            if (!result.isNullOrBlank()) {
                preparedCache[source] = result
            }
        }
            preparedTasks[source] = task
        }
    }

    /**
     * Returns true while a preparation is still running, not only once it has finished.
     */
    fun hasPreparedPath(source: String?): Boolean {
        val key = source?.trim().orEmpty()
        if (key.isEmpty()) return false
        return preparedCache.containsKey(key) || preparedTasks.containsKey(key)
    }

    /**
     * Blank sources are dropped before any work, and null or blank results after it, so the list
     * can be shorter than the input and positions may not line up: ["a"," ","b"] with b failing
     * gives [path of a].
     */
    suspend fun waitPreparedPaths(activity: Activity, sources: List<String>): List<String> {
        val normalizedSources = sources
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (normalizedSources.isEmpty()) return emptyList()
        return coroutineScope {
            normalizedSources.map { source ->
                async(Dispatchers.IO) { getOrStartPreparedPath(activity, source) }
            }.awaitAll().mapNotNull { path -> path?.takeIf { it.isNotBlank() } }
        }
    }

    fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Returning false tells the caller the result belongs to some other request.
        if (requestCode != REQUEST_CODE_CHOOSE && requestCode != ImagePicker.REQUEST_CODE_TAKE) {
            return false
        }
        // The pending state is taken and cleared first, so each callback is used at most once;
        // with no callback the request is still reported as handled.
        val callback = pendingCallback
        val options = pendingOptions ?: Options()
        pendingCallback = null
        pendingOptions = null
        if (callback == null) return true
        // 1005 is the picker's own cancel result code
        if (resultCode == Activity.RESULT_CANCELED || resultCode == ImagePicker.RESULT_CODE_BACK) {
            clearPendingPrepareState()
            callback.onFail("chooseImage:fail cancel")
            return true
        }

        // Runs on the main scope because buildSelectionResult may suspend while preparations
        // finish.
        scope.launch {
            val result = when {
                requestCode == ImagePicker.REQUEST_CODE_TAKE -> buildCaptureResult()
                // 1004 is the picker's result code for returned items
                resultCode == ImagePicker.RESULT_CODE_ITEMS -> buildSelectionResult(activity, options, data)
                else -> null
            }
            // Both branches clear the prepared state, since any prepared paths are already copied
            // into the result.
            if (result == null) {
                clearPendingPrepareState()
                callback.onFail("chooseImage:fail no images")
            } else {
                clearPendingPrepareState()
                callback.onSuccess(result)
            }
        }
        return true
    }

    /**
     * takeImageFile is the file ImagePicker captured into; a missing or empty file gives null and
     * ends in "no images". The photo is reported as original because it is not passed through
     * preparation.
     */
    private suspend fun buildCaptureResult(): ChooseImageResult? {
        val captureFile = ImagePicker.getInstance().takeImageFile
        val path = captureFile?.takeIf { it.exists() && it.length() > 0L }?.absolutePath.orEmpty()
        if (path.isBlank()) return null
        return ChooseImageResult(
            tempFilePaths = listOf(path),
            tempFiles = listOf(TempFile(path = path, size = captureFile?.length() ?: 0L)),
            isOriginal = true
        )
    }

    private suspend fun buildSelectionResult(
        activity: Activity,
        options: Options,
        data: Intent?
    ): ChooseImageResult? {
        val items = extractItems(data)
        if (items.isEmpty()) return null
        val originalPaths = items.mapNotNull { item ->
            item.uri?.takeIf { it.isNotBlank() } ?: item.path!!.takeIf { it.isNotBlank() }
        }
        if (originalPaths.isEmpty()) return null
        // Both conditions are needed: the options must allow "original" and the grid must return
        // its "isOrigin" extra as true.
        val isOriginal = options.sizeType.contains("original") &&
            data?.getBooleanExtra("isOrigin", false) == true

        // sizeType ["original","compressed"] with isOrigin false uses prepared paths; sizeType
        // ["original"] alone keeps the picked paths. Failed preparations come back as "" and the
        // filter drops them.
        val resultPaths = if (!isOriginal && shouldPreferCompressed(options.sizeType)) {
            waitForCompressedPaths(activity, originalPaths)
        } else {
            originalPaths
        }.filter { it.isNotBlank() }

        if (resultPaths.isEmpty()) return null

        val tempFiles = resultPaths.map { path ->
            val file = File(Uri.parse(path).path ?: path)
            TempFile(path = path, size = file.takeIf { it.exists() }?.length() ?: 0L)
        }
        return ChooseImageResult(
            tempFilePaths = resultPaths,
            tempFiles = tempFiles,
            isOriginal = isOriginal
        )
    }

    private fun shouldPreferCompressed(sizeType: List<String>): Boolean {
        return sizeType.contains("compressed")
    }

    private suspend fun waitForCompressedPaths(activity: Activity, sources: List<String>): List<String> {
        // The loading indicator shows only when some source has a running task and no cached
        // value; sources not yet started are prepared without it.
        val needWaiting = sources.any {
            val cached = preparedCache[it]
            cached.isNullOrBlank() && preparedTasks[it] != null
        }
        if (needWaiting) {
            withContext(Dispatchers.Main) { Uni.showLoading("") }
        }
        return try {
            coroutineScope {
                sources.map { source ->
                    async(Dispatchers.IO) { getOrStartPreparedPath(activity, source) }
                }.awaitAll().map { it.orEmpty() }
            }
        } finally {
            if (needWaiting) {
                withContext(Dispatchers.Main) { Uni.hideLoading() }
            }
        }
    }

    /**
     * runBlocking holds the calling thread until every source is prepared or has failed.
     */
    @Throws(InterruptedException::class)
    fun waitPreparedPathsBlocking(activity: Activity, sources: List<String>): List<String> {
        return runBlocking(Dispatchers.IO) {
            waitPreparedPaths(activity, sources)
        }
    }

    /**
     * Checks the cache and running tasks without the lock, then again under the mutex, so two
     * callers cannot both start the same source. The mutex stays held while awaiting, so new
     * preparations run one after another.
     */
    private suspend fun getOrStartPreparedPath(activity: Activity, source: String): String? {
        preparedCache[source]?.let { return it }
        preparedTasks[source]?.let {
            val value = it.await()
            if (!value.isNullOrBlank()) preparedCache[source] = value
            return value
        }
        prepareMutex.withLock {
            preparedCache[source]?.let { return it }
            preparedTasks[source]?.let { return it.await() }
            // Started in the object's scope rather than the caller's, so the preparation keeps
            // running if the waiting caller is cancelled.
            val task = scope.async(Dispatchers.IO) {
                runCatching {
                    ImageUploadPreprocessor.prepare(activity.applicationContext, source).file.absolutePath
                }.getOrNull()
            }
            preparedTasks[source] = task
            val value = task.await()
            preparedTasks.remove(source)
            if (!value.isNullOrBlank()) {
                preparedCache[source] = value
            }
            return value
        }
    }

    /**
     * Only forgets the entries; running tasks are not cancelled.
     */
    private fun clearPendingPrepareState() {
        preparedCache.clear()
        preparedTasks.clear()
    }

    private fun extractItems(data: Intent?): List<ImageItem> {
        if (data == null) return emptyList()
        // From TIRAMISU on, the typed getSerializableExtra overload is used; older versions use
        // the deprecated untyped one.
        val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data.getSerializableExtra("extra_result_items", Serializable::class.java)
        } else {
            @Suppress("DEPRECATION")
            data.getSerializableExtra("extra_result_items")
        }
        // A missing extra, or a value that is not an ArrayList, yields an empty list and so a "no
        // images" failure.
        return (value as? ArrayList<ImageItem>) ?: emptyList()
    }
}
