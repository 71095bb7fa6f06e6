/*
 * Handles a captured photo in order: it shows the photo as the preview, reads the watermark scale,
 * uploads the file on the IO dispatcher, has generateClockImage build the image URL, and submits
 * the clock-in with that URL. A blank upload URL hides loading, shows a toast and stops. A blank
 * generated URL stops without a toast. Any exception hides loading, is logged and shows a network
 * toast. The finally block resets isSubmitting on every path, early returns included.
 */
package cn.valrorio.book.pages.book.attendance.take_clock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.attendance.resolveAttendanceWatermarkScale
import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTakeClockImage(
    outputFile: File,
    screenWidthDp: Int,
    logger: Logger,
    previewUri: MutableState<String>,
    moment: MutableState<TakeClockMoment>,
    location: MutableState<TakeClockLocation>,
    cameraId: MutableIntState,
    latestOnBack: State<() -> Unit>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        val absolutePath = outputFile.absolutePath
        setPreviewUri(previewUri, absolutePath)
        val watermarkScale = resolveAttendanceWatermarkScale(outputFile, screenWidthDp)
        val uploadResult = withContext(Dispatchers.IO) {
            OssService.getInstance().uploadImage(outputFile.absolutePath)
        }
        // Trimming first means a URL made only of whitespace counts as a failed upload.
        val url = uploadResult.url.trim()
        if (url.isBlank()) {
            Uni.hideLoading()
            Uni.showToast("上传失败，请稍后再试")
            return
        }

        val submitUrl = generateClockImage(
            logger = logger,
            moment = moment,
            location = location,
            cameraId = cameraId,
            url = url,
            watermarkScale = watermarkScale
        )
        Uni.hideLoading()
        if (submitUrl.isBlank()) {
            return
        }
        submitAttendanceClock(
            logger = logger,
            location = location,
            latestOnBack = latestOnBack,
            imageUrl = submitUrl
        )
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[AttendanceTakeClock] take clock by camera error", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        setSubmitting(isSubmitting, false)
    }
}
