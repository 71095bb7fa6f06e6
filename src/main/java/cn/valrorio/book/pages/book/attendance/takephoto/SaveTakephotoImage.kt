/*
 * Takes a captured photo through preview, watermarking on the Default dispatcher and upload on the
 * IO dispatcher. It then fires the URL as a sticky event named by routeEvent. Only a successful
 * upload releases the camera and calls the back callback. Every exit clears the loading indicator
 * and the submitting flag.
 */
package cn.valrorio.book.pages.book.attendance.takephoto

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Watermarks and uploads the captured photo, then hands its URL back through the sticky route event.
 */
internal suspend fun saveTakephotoImage(
    outputFile: File,
    logger: Logger,
    previewUri: MutableState<String>,
    context: Context,
    screenWidthDp: Int,
    captureMoment: TakephotoMoment,
    captureMirror: Boolean,
    routeEvent: MutableState<String>,
    activeCameraProvider: MutableState<ProcessCameraProvider?>,
    imageCapture: MutableState<ImageCapture?>,
    cameraReady: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
    isSubmitting: MutableState<Boolean>
) {
    Uni.showLoading("请稍候...")
    try {
        // The preview shows the raw file straight away, while watermarking is still running.
        previewUri.value = outputFile.absolutePath
        val wateredFile = withContext(Dispatchers.Default) {
            watermarked(
                outputFile,
                context,
                screenWidthDp = screenWidthDp,
                moment = captureMoment,
                mirror = captureMirror
            )
        } ?: run {
            // A null watermark result stops before any upload, and the finally block still runs.
            Uni.showToast("图片处理失败，请稍后再试")
            return
        }

        val uploaded = withContext(Dispatchers.IO) {
            uploaded(wateredFile)
        }
        // Because of the trim, a URL made only of whitespace counts as a failed upload.
        val uploadedUrl = uploaded.url.trim()
        if (uploadedUrl.isBlank()) {
            Uni.showToast("上传失败，请稍后再试")
            return
        }

        val event = routeEvent.value
        EventUtil.fireSticky(event, mapOf("url" to uploadedUrl))
        // The camera is released before navigating back, and only after the event has been fired.
        releaseCameraPreview(activeCameraProvider, imageCapture, cameraReady)
        latestOnBack.value.invoke()
    } catch (e: Exception) {
        // Failures from watermarking, upload or firing the event all land here, and a null message
        // is logged as empty.
        logger.error("[AttendanceTakephoto] take picture error", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
        // Resetting the flag here lets submission work again after success, early return or an
        // exception.
        isSubmitting.value = false
    }
}
