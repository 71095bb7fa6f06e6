/*
 * Exports the cropped bitmap from the current view state on a background dispatcher, uploads the
 * file, optionally fires a sticky event with the uploaded URL, then shows success and goes back. A
 * loading dialog is shown for each stage. On success it is hidden before the toast, and on failure
 * it is hidden before the error path runs. Ordinary errors keep the user on the page with a
 * failure toast.
 */
package cn.valrorio.common.pages.common.cropper

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import cn.valrorio.common.services.ossService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 保存裁剪结果。
 * 包含：1. 导出裁剪 Bitmap；2. 上传结果并发送事件，成功后返回上一页。
 */
internal suspend fun saveCropper(
    initialParams: CropperParams,
    onBack: () -> Unit,
    logger: Logger,
    context: Context,
    currentBitmap: Bitmap,
    canvasSize: MutableState<IntSize>,
    cropFrame: MutableState<CropFrame?>,
    userScale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    rotation: MutableFloatState
) {
    try {
        Uni.showLoading(title = "正在保存...")
        // The state values are read inside this block, giving one snapshot of size, frame, scale,
        // offsets and rotation for the export.
        val outputFile = withContext(Dispatchers.Default) {
            saveCroppedBitmap(
                context = context,
                srcBitmap = currentBitmap,
                outputWidth = initialParams.width,
                outputHeight = initialParams.height,
                forceWholeImage = initialParams.showWholeImage,
                canvasSize = readCanvasSize(canvasSize),
                cropFrame = readCropFrame(cropFrame),
                userScale = readUserScale(userScale),
                offsetX = readOffsetX(offsetX),
                offsetY = readOffsetY(offsetY),
                rotation = readRotation(rotation)
            )
        }
        Uni.showLoading(title = "正在上传...")
        val uploadResp = ossService.uploadImage(outputFile)
        // A blank event name skips only the event; the upload has already happened.
        if (initialParams.event.isNotBlank()) {
            EventUtil.fireSticky(initialParams.event, uploadResp.url)
        }
        Uni.hideLoading()
        Uni.showSuccessToast("保存成功")
        // The pause keeps the toast visible before the page closes.
        delay(1000)
        onBack()
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[CropperPage] save error", e.message)
        Uni.showFailToast("保存失败")
    }
}
