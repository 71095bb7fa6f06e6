/*
 * Submits a drawn signature by rendering a snapshot of the strokes to an image file off the main
 * thread and uploading it as a PNG. It then fires the optional event with the returned URL and
 * closes the page after a pause. Any exception hides loading, logs the message and shows a failure
 * toast.
 */
package cn.valrorio.common.pages.common.signature

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.IntSize
import cn.valrorio.common.services.ossService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 提交签字
 */
internal suspend fun submitSignature(
    pageParams: SignatureParams,
    onBack: () -> Unit,
    logger: Logger,
    context: Context,
    strokes: SnapshotStateList<SignatureStrokeData>,
    canvasSize: MutableState<IntSize>
) {
    try {
        Uni.showLoading("请稍候...")
        delay(30)
        val file = withContext(Dispatchers.Default) {
            // toList copies the state list, so rendering on Default works on a fixed set of
            // strokes.
            exportSignatureBitmap(context, canvasSize.value, strokes.toList())
        }
        // A blank path means the export failed, so it stops before uploading.
        if (file.isBlank()) {
            Uni.hideLoading()
            Uni.showFailToast("签字失败")
            return
        }
        val result = ossService.uploadFile(file, "png", "image/png", "signature")
        Uni.hideLoading()
        val imageUrl = result.url.trim()
        if (imageUrl.isBlank()) {
            Uni.showFailToast("签字失败")
            return
        }
        // The same URL goes under three keys; with a blank event name nothing is fired, but the
        // page still closes.
        if (pageParams.event.isNotBlank()) {
            EventUtil.fire(
                pageParams.event,
                mapOf(
                    "signature" to imageUrl,
                    "value" to imageUrl,
                    "url" to imageUrl
                )
            )
        }
        delay(1000)
        onBack()
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[SignaturePage] submit error", e.message)
        Uni.showFailToast("签字失败")
    }
}
