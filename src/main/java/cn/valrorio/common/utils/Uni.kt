/*
 * Holds every prompt as one immutable UniPromptState. A show call copies in a new part, and ids
 * from a single counter tell a prompt apart from the one that replaced it. A finish call removes
 * its part with getAndUpdate before it runs that part's callbacks. Each picker keeps its callbacks
 * in per-kind slots, which the picker callback classes or the finishXxxFailure helpers read and
 * clear. Events go through EventUtil, and subscriptions keeps the handle that off needs.
 */
package cn.valrorio.common.utils

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.valrorio.common.constants.Events
import cn.valrorio.common.utils.FilePicker.UniChooseFile
import cn.valrorio.common.utils.MediaPicker.UniChooseImage
import cn.valrorio.common.utils.MediaPicker.UniChooseVideo
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Request code for the storage permission; onRequestPermissionsResult claims only this code.
 */
private const val SAVE_PHOTO_PERMISSION_REQUEST = 12104
/**
 * Routes that chooseSignet and previewImage open through navigate.
 */
private const val SIGNATURE_ROUTE = "pages/common/signature/signature"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

/**
 * uni-app 风格的统一入口：提示（toast / loading / modal / 动作面板 / 升级弹窗）、剪贴板、拨号、
 * 相册、选图选视频选文件、页面跳转与事件。
 *
 * 提示只写进 [promptState]，由 UniPromptHost 绘制；结果由宿主通过 finishXxx 交回。
 * 跳转经 `main.navigate` 事件交给首页的路由。MainActivity 负责设置 [currentActivity]，
 * 并把权限与 Activity 结果交给 [onRequestPermissionsResult] / [onActivityResult]。
 */
object Uni {
    /**
     * Every change goes through update or getAndUpdate, which retry on conflict, so show and
     * finish calls on different threads do not lose each other's parts.
     */
    private val _promptState = MutableStateFlow(UniPromptState())
    val promptState: StateFlow<UniPromptState> = _promptState.asStateFlow()

    @Volatile
    var currentActivity: Activity? = null
    private var appContext: Context? = null
    /**
     * One counter for toast, loading, upgrade-dialog, close-request and event-name ids; it starts
     * at 0, so the first id is 1.
     */
    private val ids = AtomicLong(0)
    /**
     * Time of the last accepted tap for each guardClick key.
     */
    private val clickTimes = ConcurrentHashMap<String, Long>()
    /**
     * The key pairs an event with its callback object, so off needs the same callback object that
     * on was given. The value is the handle that EventUtil.on returned.
     */
    private val subscriptions = ConcurrentHashMap<Pair<String, (Any?) -> Unit>, String>()
    /**
     * SupervisorJob keeps one failed save from cancelling the scope's other jobs.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val intervalTasks = ConcurrentHashMap<Long, IntervalTask>()

    // One pending pick per kind; the Choose*Callback classes read and clear these slots.
    internal var chooseImageCallback: ((List<String>) -> Unit)? = null
    internal var chooseImageFailCallback: ((UniError) -> Unit)? = null
    internal var chooseImageCompleteCallback: (() -> Unit)? = null
    internal var chooseImageMaxCount: Int = 9
    internal var chooseVideoCallback: ((List<String>) -> Unit)? = null
    internal var chooseVideoFailCallback: ((UniError) -> Unit)? = null
    internal var chooseVideoCompleteCallback: (() -> Unit)? = null
    internal var chooseFileCallback: ((List<String>) -> Unit)? = null
    internal var chooseFileFailCallback: ((UniError) -> Unit)? = null
    internal var chooseFileCompleteCallback: (() -> Unit)? = null

    /**
     * Throws when init has not run and no activity is set.
     */
    private val context: Context
        get() = appContext ?: currentActivity ?: throw IllegalStateException("Uni.init has not been called")

    fun init(context: Context) {
        // Stores the application context, which lives as long as the process, rather than the
        // context passed in.
        appContext = context.applicationContext
    }

    /**
     * The JVM name differs because the currentActivity property already generates a
     * getCurrentActivity getter.
     */
    @JvmName("getCurrentActivityCall")
    fun getCurrentActivity(): Activity? = currentActivity

    // Nothing of Uni's own state depends on the foreground; kept as the hook MainActivity calls.
    fun onResume() {}

    // ---- toast / loading ----

    fun showToast(title: String, duration: Long = 1500L) = putToast(title, duration, UniToastType.Text)

    fun showSuccessToast(title: String, duration: Long = 1500L) = putToast(title, duration, UniToastType.Success)

    fun showFailToast(title: String, duration: Long = 1500L) = putToast(title, duration, UniToastType.Fail)

    private fun putToast(title: String, duration: Long, type: UniToastType) {
        // A new toast takes the single toast slot, replacing any toast already shown.
        val toast = UniToastData(ids.incrementAndGet(), title, duration, type)
        _promptState.update { it.copy(toast = toast) }
    }

    /** Only clears the toast with this id, so a newer toast is not hidden by an older timer. */
    fun dismissToast(id: Long) {
        _promptState.update { if (it.toast?.id == id) it.copy(toast = null) else it }
    }

    fun hideToast() {
        _promptState.update { it.copy(toast = null) }
    }

    /** A positive timeout hides this loading after that many milliseconds, unless another replaced it. */
    fun showLoading(title: String = "", timeout: Long = 0L) {
        // A new loading replaces the shown one, and its id lets the timeout below check that it is
        // still the one shown.
        val loading = UniLoadingData(ids.incrementAndGet(), title)
        _promptState.update { it.copy(loading = loading) }
        if (timeout > 0L) {
            mainHandler.postDelayed({
                // Example: loading 5 is shown with timeout 3000, then loading 6 is shown; at 3000
                // ms the ids differ, so loading 6 stays.
                _promptState.update { if (it.loading?.id == loading.id) it.copy(loading = null) else it }
            }, timeout)
        }
    }

    fun hideLoading() {
        // Clears any loading, whatever its id.
        _promptState.update { it.copy(loading = null) }
    }

    // ---- modal / action sheet / dialogs ----

    /**
     * Positional order: title, content, showClose, showCancel, cancelText, confirmText. [success]
     * gets every close: confirm, cancel (cancel = true) or a close request.
     */
    fun showModal(
        title: String? = "",
        content: String? = "",
        showClose: Boolean = false,
        showCancel: Boolean = true,
        cancelText: String? = "取消",
        confirmText: String? = "确定",
        editable: Boolean = false,
        placeholderText: String = "",
        maxLength: Int? = null,
        contentAlign: UniModalContentAlign = UniModalContentAlign.Center,
        success: ((UniShowModalResult) -> Unit)? = null,
    ) {
        // Null texts fall back to an empty title or content, or to the default button labels;
        // tapping the mask never closes this modal.
        val modal = UniModalData(
            title = title.orEmpty(),
            content = content.orEmpty(),
            showClose = showClose,
            showCancel = showCancel,
            cancelText = cancelText ?: "取消",
            confirmText = confirmText ?: "确定",
            editable = editable,
            placeholderText = placeholderText,
            maxLength = maxLength,
            maskClosable = false,
            contentAlign = contentAlign,
            onResult = success,
        )
        _promptState.update { it.copy(modal = modal) }
    }

    fun showAlarmModal(
        title: String,
        subtitle: String,
        content: String,
        showClose: Boolean,
        showCancel: Boolean,
        cancelText: String,
        confirmText: String,
        callback: ((UniShowModalResult) -> Unit)?,
    ) {
        // Same slot as showModal, so an alarm modal replaces any modal shown, in alarm style and
        // with no input field.
        val modal = UniModalData(
            title = title, subtitle = subtitle, content = content, showClose = showClose, alarmStyle = true,
            showCancel = showCancel, cancelText = cancelText, confirmText = confirmText, editable = false,
            placeholderText = "", maxLength = null, maskClosable = false,
            contentAlign = UniModalContentAlign.Center, onResult = callback,
        )
        _promptState.update { it.copy(modal = modal) }
    }

    /** Asks the shown modal to close as a cancel; the host reports it through [finishModal]. */
    fun closeModal() {
        // A fresh closeRequestId changes the state even when this is called twice in a row; with
        // no modal shown, the copy of null stays null.
        _promptState.update { it.copy(modal = it.modal?.copy(closeRequestId = ids.incrementAndGet())) }
    }

    /** Called by the host once the modal has animated out; the slot is cleared before callbacks run. */
    fun finishModal(result: UniShowModalResult) {
        // getAndUpdate returns the state from before the clear, so a callback that opens a new
        // modal is not wiped by this finish, and a second finish for the same modal finds null and
        // returns.
        val modal = _promptState.getAndUpdate { it.copy(modal = null) }.modal ?: return
        modal.onResult?.invoke(result)
        modal.onComplete?.invoke()
    }

    /** [success] also gets a cancel, as tapIndex -1. */
    fun showActionSheet(
        itemList: List<String>,
        cancelText: String = "取消",
        title: String = "",
        success: ((UniShowActionSheetResult) -> Unit)? = null,
    ) {
        // Replaces any action sheet already shown.
        _promptState.update { it.copy(actionSheet = UniActionSheetData(title, itemList, cancelText, onResult = success)) }
    }

    fun finishActionSheet(result: UniShowActionSheetResult) {
        // Same remove-then-call order as finishModal.
        val sheet = _promptState.getAndUpdate { it.copy(actionSheet = null) }.actionSheet ?: return
        sheet.onResult?.invoke(result)
        sheet.onComplete?.invoke()
    }

    /** [option5] is whether the close button shows; [listener] gets the tapped item or the close. */
    fun showCenterActionDialog(
        title: String,
        content: String,
        itemList: List<String>,
        option5: Boolean = true,
        listener: ((UniShowCenterActionDialogResult) -> Unit)? = null,
    ) {
        val dialog = UniCenterActionDialogData(title, content, itemList, showClose = option5, onResult = listener)
        _promptState.update { it.copy(centerActionDialog = dialog) }
    }

    fun finishCenterActionDialog(result: UniShowCenterActionDialogResult) {
        // Same remove-then-call order as finishModal.
        val dialog = _promptState.getAndUpdate { it.copy(centerActionDialog = null) }.centerActionDialog ?: return
        dialog.onResult?.invoke(result)
        dialog.onComplete?.invoke()
    }

    fun showUpgradeDialog(
        version: String,
        content: String,
        buttonText: String,
        force: Boolean,
        confirm: () -> Unit,
        close: () -> Unit,
    ) {
        // The id tells this dialog apart from a later one with the same texts.
        val dialog = UniUpgradeDialogData(ids.incrementAndGet(), version, content, buttonText, force, confirm, close)
        _promptState.update { it.copy(upgradeDialog = dialog) }
    }

    fun closeUpgradeDialog() {
        // Only clears the slot; neither confirm nor close runs here.
        _promptState.update { it.copy(upgradeDialog = null) }
    }

    // ---- device ----

    fun hideKeyboard() {
        val activity = currentActivity ?: return
        // With nothing focused, the decor view supplies the window token that
        // hideSoftInputFromWindow needs.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        activity.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(text: String = "") {
        // Needs a focused view; without one nothing happens.
        val view = currentActivity?.currentFocus ?: return
        view.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, 0)
    }

    fun vibrateShort() {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        // VibrationEffect exists from API 26; older versions use the deprecated duration overload,
        // and both vibrate for 15 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(15L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(15L)
        }
    }

    /** False when a tap with the same key came less than [interval] ms ago. */
    fun guardClick(interval: Long = 500L, key: String = ""): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The lock makes the read and the write one step, so two taps with the same key cannot
        // both pass. Example: interval 500 and last tap at 1000 ms; a tap at 1300 gives false and
        // keeps 1000, a tap at 1600 passes and stores 1600.
        synchronized(clickTimes) {
            val last = clickTimes[key]
            if (last != null && now - last < interval) return false
            clickTimes[key] = now
        }
        return true
    }

    fun setClipboardData(data: String, showToast: Boolean = false) {
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("", data))
        if (showToast) showToast("内容已复制")
    }

    fun getClipboardData(): String {
        val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return ""
        // An empty clip or no clip gives "".
        if (clip.itemCount == 0) return ""
        // coerceToText also turns a uri or intent item into text.
        return clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
    }

    fun clearClipboardData() {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        // clearPrimaryClip exists from API 28; older versions overwrite the clip with empty text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }

    /** Opens the dialer. Without [onFail], a failure is thrown to the caller. */
    fun makePhoneCall(phoneNumber: String, onFail: ((UniError) -> Unit)? = null) {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
        } catch (e: Exception) {
            // The elvis rethrows only when onFail is null, because invoke returns Unit otherwise.
            onFail?.invoke(UniError("makePhoneCall:fail ${e.message}")) ?: throw e
        }
    }

    fun loadMarket(appId: String, marketPackage: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
        // A blank package leaves the choice of market app to the system.
        if (marketPackage.isNotBlank()) intent.setPackage(marketPackage)
        // Any exception from startActivity, for example when no app handles the uri, gives false.
        return runCatching { startActivity(intent) }.isSuccess
    }

    fun openMap(latitude: Double, longitude: Double, name: String): Boolean {
        // Only name is encoded, since it sits in the query label.
        val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(name)})")
        return runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess
    }

    private fun startActivity(intent: Intent) {
        // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        val activity = currentActivity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** From Android 10 the album needs no permission; below it asks for storage and returns false. */
    fun requestSavePhotoPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        val activity = currentActivity ?: return false
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        ActivityCompat.requestPermissions(activity, arrayOf(permission), SAVE_PHOTO_PERMISSION_REQUEST)
        // false here means the request is pending, and its result comes back through
        // onRequestPermissionsResult.
        return false
    }

    /** Claims only the request Uni made; the caller asks again once it is granted. */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean =
        requestCode == SAVE_PHOTO_PERMISSION_REQUEST

    /** Copies the image into the album on an IO thread and reports on the main thread. */
    fun saveImageToPhotosAlbum(filePath: String, success: (() -> Unit)? = null, fail: ((UniError) -> Unit)? = null) {
        // Runs on the IO scope and switches to Main only to report the result.
        ioScope.launch {
            val error = runCatching {
                val input = openSourceInputStream(filePath) ?: throw IllegalArgumentException("file not found")
                // The type comes from the path alone, falling back to jpeg when there is no
                // extension; use closes the input whether or not the write succeeds.
                input.use { writeToAlbum(it, imageTypeFromMimeOrPath("", filePath).ifBlank { "jpeg" }) }
            }.exceptionOrNull()
            withContext(Dispatchers.Main) {
                if (error == null) success?.invoke() else fail?.invoke(UniError("saveImageToPhotosAlbum:fail ${error.message}"))
            }
        }
    }

    private fun writeToAlbum(input: InputStream, type: String) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // The name comes from the current milliseconds, so two saves in the same millisecond
            // get the same display name.
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.$type")
            put(MediaStore.Images.Media.MIME_TYPE, "image/$type")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from API 29; below that the column is left out.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("insert failed")
        val output = resolver.openOutputStream(uri)
        if (output == null) {
            // Deletes the row just inserted, so a failed open leaves no empty entry behind.
            resolver.delete(uri, null, null)
            throw IllegalStateException("open failed")
        }
        // use closes the output even when the copy throws.
        output.use { input.copyTo(it) }
    }

    /** content://, file:// and android.resource:// go through the resolver, anything else is a file path. */
    internal fun openSourceInputStream(source: String): InputStream? = runCatching {
        // Any string containing "://" goes to the resolver; an exception from either branch
        // becomes null through runCatching.
        if (source.contains("://")) {
            context.contentResolver.openInputStream(Uri.parse(source))
        } else {
            // A missing path or a directory gives null.
            File(source).takeIf { it.isFile }?.inputStream()
        }
    }.getOrNull()

    /** "image/png" gives "png"; without a mime type the file extension is used; "jpg" reads as "jpeg". */
    internal fun imageTypeFromMimeOrPath(mimeType: String, path: String): String {
        // Examples: "image/PNG" gives "png"; an empty mime type with path "/a/b.JPG?x=1" drops the
        // query, keeps "b.JPG", then "JPG", then "jpeg"; a name without a dot gives "".
        val type = mimeType.substringAfter("image/", "").ifBlank {
            path.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        }.lowercase()
        return if (type == "jpg") "jpeg" else type
    }

    // ---- pickers ----

    fun chooseImage(
        count: Int = 9,
        sourceType: List<String> = listOf("album", "camera"),
        onFail: ((UniError) -> Unit)? = null,
        onComplete: (() -> Unit)? = null,
        onSuccess: ((List<String>) -> Unit)? = null,
    ) {
        // The slots are overwritten before the activity check, so a new pick replaces the
        // callbacks of any pick still pending.
        chooseImageCallback = onSuccess
        chooseImageFailCallback = onFail
        chooseImageCompleteCallback = onComplete
        chooseImageMaxCount = count
        // Returning the Unit result of the failure call reports the failure and ends the function
        // in one step.
        val activity = currentActivity ?: return finishChooseImageFailure("chooseImage:fail no activity")
        UniChooseImage.chooseImage(activity, UniChooseImage.Options(count = count, sourceType = sourceType), ChooseImageFromAlbumCallback())
    }

    /** Gives the photo's path, or "" when nothing was taken. */
    fun takePhoto(onResult: (String) -> Unit) {
        // A failure and a success with no path both give "".
        chooseImage(1, listOf("camera"), onFail = { onResult("") }) { onResult(it.firstOrNull().orEmpty()) }
    }

    fun chooseVideo(
        count: Int = 1,
        onFail: ((UniError) -> Unit)? = null,
        onComplete: (() -> Unit)? = null,
        onSuccess: ((List<String>) -> Unit)? = null,
    ) {
        chooseVideoCallback = onSuccess
        chooseVideoFailCallback = onFail
        chooseVideoCompleteCallback = onComplete
        val activity = currentActivity ?: return finishChooseVideoFailure("chooseVideo:fail no activity")
        UniChooseVideo.chooseVideo(activity, UniChooseVideo.Options(count = count), ChooseVideoFromAlbumCallback())
    }

    fun chooseFile(
        count: Int = 1,
        type: String = "application/pdf",
        extension: List<String> = listOf("pdf"),
        onFail: ((UniError) -> Unit)? = null,
        onComplete: (() -> Unit)? = null,
        onSuccess: ((List<String>) -> Unit)? = null,
    ) {
        chooseFileCallback = onSuccess
        chooseFileFailCallback = onFail
        chooseFileCompleteCallback = onComplete
        val activity = currentActivity ?: return finishChooseFileFailure("chooseFile:fail no activity")
        // Duplicate extensions collapse in the set.
        UniChooseFile.chooseFile(activity, UniChooseFile.Options(count, type, extension.toSet()), LaunchChooseFileCallback())
    }

    internal fun finishChooseImageFailure(errMsg: String) {
        // Callbacks are taken and the slots cleared before calling, so a fail callback that starts
        // a new pick keeps the new slots.
        val fail = chooseImageFailCallback
        val complete = chooseImageCompleteCallback
        chooseImageCallback = null
        chooseImageFailCallback = null
        chooseImageCompleteCallback = null
        fail?.invoke(UniError(errMsg))
        complete?.invoke()
    }

    internal fun finishChooseVideoFailure(errMsg: String) {
        // Same take-clear-call order as the image failure.
        val fail = chooseVideoFailCallback
        val complete = chooseVideoCompleteCallback
        chooseVideoCallback = null
        chooseVideoFailCallback = null
        chooseVideoCompleteCallback = null
        fail?.invoke(UniError(errMsg))
        complete?.invoke()
    }

    internal fun finishChooseFileFailure(errMsg: String) {
        // Same take-clear-call order as the image failure.
        val fail = chooseFileFailCallback
        val complete = chooseFileCompleteCallback
        chooseFileCallback = null
        chooseFileFailCallback = null
        chooseFileCompleteCallback = null
        fail?.invoke(UniError(errMsg))
        complete?.invoke()
    }

    /** Opens the signature page and waits for the image it emits under a one-off event name. */
    suspend fun chooseSignet(type: String): UniChooseSignetResult = suspendCancellableCoroutine { continuation ->
        val event = "uni.chooseSignet.${ids.incrementAndGet()}"
        // An object rather than a lambda, so invoke can hand itself to off as this.
        val listener = object : (Any?) -> Unit {
            override fun invoke(path: Any?) {
                off(event, this)
                // isActive stops a resume after cancellation; a null path gives "".
                if (continuation.isActive) continuation.resume(UniChooseSignetResult(path?.toString().orEmpty(), "chooseSignet:ok"))
            }
        }
        on(event, listener)
        // Cancelling the caller's coroutine removes the listener, so a late emit finds nobody.
        continuation.invokeOnCancellation { off(event, listener) }
        // The listener is registered before navigating, so the page cannot emit before anyone
        // listens.
        navigate(SIGNATURE_ROUTE, mapOf("event" to event, "type" to type))
    }

    fun previewImage(urls: List<String>, current: Int = 0) {
        navigate(IMAGE_PREVIEW_ROUTE, mapOf("urls" to urls, "index" to current))
    }

    /** Hands picker results on; MainActivity calls this for every result no other handler claimed. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = currentActivity
        // The image handler is tried first, then the video handler, and the first one that claims
        // the result ends the call; without an activity only the file handler runs.
        if (activity != null && (UniChooseImage.handleActivityResult(activity, requestCode, resultCode, data) ||
                UniChooseVideo.handleActivityResult(activity, requestCode, resultCode, data))
        ) {
            return
        }
        UniChooseFile.handleActivityResult(requestCode, resultCode, data)
    }

    // ---- navigation ----

    /** "pages/a/b?x=1&y=2" opens pages/a/b with params x and y. */
    fun navigateTo(url: String) {
        // A url without "?" has no params. "a=1=2" gives a to "1=2", because only the first "="
        // splits. A repeated key keeps its last value.
        val query = url.substringAfter('?', "")
        val params = query.split('&').filter { it.isNotBlank() }.associate {
            Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=', ""))
        }
        navigate(url.substringBefore('?'), params)
    }

    /** The home page's `main.navigate` listener pushes the route onto the app's navigator. */
    fun navigate(url: String, data: Map<String, Any?> = emptyMap()) {
        // fromHome is false for every call from here.
        EventUtil.fire(Events.MAIN_NAVIGATE, mapOf("routeName" to url, "params" to data, "fromHome" to false))
    }

    /** Goes back the way the system back key does, through the activity's back handlers. */
    fun navigateBack() {
        (currentActivity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
    }

    // ---- events ----

    fun on(event: String, callback: (Any?) -> Unit) {
        // Keeps the handle returned by EventUtil.on so that off can pass it back.
        subscriptions[event to callback] = EventUtil.on(event, callback)
    }

    fun off(event: String, callback: (Any?) -> Unit) {
        // Does nothing when the pair was never registered or has already been removed.
        subscriptions.remove(event to callback)?.let { EventUtil.off(event, it) }
    }

    /** With nobody listening, the payload waits for [consumeResult]. */
    fun emit(event: String, data: Any?) {
        // The payload is fired as sticky, so it stays readable after the fire.
        EventUtil.fireSticky(event, data)
    }

    /**
     * Reads the stored sticky payload for this event through EventUtil.consumeSticky.
     */
    fun consumeResult(event: String): Any? = EventUtil.consumeSticky(event)
}
