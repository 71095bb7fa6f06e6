package cn.valrorio.common.pages.common.image_preview

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pager page count is derived from the image count, not taken from size directly.
 */
private fun SnapshotStateList<*>.pagerPageCount(): Int =
    previewPagerPageCount(imageCount = size)

private fun MutableIntState.currentIndex(): Int = this.intValue
private fun MutableState<Boolean>.isOpRunning(): Boolean = this.value
private fun MutableState<Boolean>.setOpRunning(value: Boolean) {
    this.value = value
}

private fun MutableFloatState.scaleValue(): Float = this.floatValue
private fun MutableFloatState.offsetXValue(): Float = this.floatValue
private fun MutableFloatState.offsetYValue(): Float = this.floatValue
private fun MutableState<Boolean>.isClosed(): Boolean = this.value
private fun MutableState<Boolean>.setClosed(value: Boolean) {
    this.value = value
}

/**
 * Out-of-range index, such as on an empty list, yields an empty string, which callers treat as
 * "nothing to act on".
 */
private fun SnapshotStateList<String>.currentUrl(index: MutableIntState): String =
    this.getOrNull(index.currentIndex()).orEmpty()

private fun resetTransform(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    scale.floatValue = 1f
    offsetX.floatValue = 0f
    offsetY.floatValue = 0f
}

private fun triggerAction(
    params: CommonImagePreviewParams,
    payload: ImagePreviewActionPayload
) {
    // With no callback id there is nobody to notify, so nothing is fired.
    if (params.callbackId.isBlank()) return
    EventUtil.fire(
        params.callbackId,
        mapOf(
            "type" to payload.type,
            "url" to payload.url,
            "target" to payload.target,
            "temp" to payload.temp
        )
    )
}

private fun notifyCloseOnce(
    closed: MutableState<Boolean>,
    params: CommonImagePreviewParams
) {
    // Sends the "close" event at most once per closed flag, even if several dismiss paths call
    // this.
    if (closed.isClosed()) return
    closed.setClosed(true)
    triggerAction(
        params = params,
        payload = ImagePreviewActionPayload(type = "close", url = "", target = "", temp = "")
    )
}

private fun saveCurrentImage(
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    images: SnapshotStateList<String>,
    currentIndex: MutableIntState,
    context: Context
) {
    // Check-and-set of opRunning is a re-entry guard: a second tap while a save or share is in
    // flight returns here, so only one download runs at a time.
    if (opRunning.isOpRunning()) return
    opRunning.setOpRunning(true)
    scope.launch {
        try {
            val url = images.currentUrl(currentIndex)
            if (url.isBlank()) {
                Uni.showToast("暂无可保存图片")
                return@launch
            }
            Uni.showLoading("保存中...")
            // The download runs on the IO dispatcher; a blank result means it failed.
            val localPath = withContext(Dispatchers.IO) {
                localPath(context, url)
            }
            // Loading is hidden before the result toast or album save so it doesn't cover them.
            Uni.hideLoading()
            if (localPath.isBlank()) {
                Uni.showFailToast("下载失败")
                return@launch
            }
            // Success and failure are reported through callbacks, so the finally block may clear
            // opRunning before the album save completes.
            Uni.saveImageToPhotosAlbum(
                filePath = localPath,
                success = { Uni.showSuccessToast("保存成功") },
                fail = { Uni.showFailToast("保存失败") }
            )
        } finally {
            // Runs on every exit, including the blank-url and failed-download early returns, so
            // the flag is always cleared; hiding loading again is harmless after the earlier hide.
            Uni.hideLoading()
            opRunning.setOpRunning(false)
        }
    }
}

private fun shareCurrentToWechat(
    scope: CoroutineScope,
    opRunning: MutableState<Boolean>,
    images: SnapshotStateList<String>,
    currentIndex: MutableIntState,
    context: Context,
    scene: Int
) {
    if (opRunning.isOpRunning()) return
    opRunning.setOpRunning(true)
    scope.launch {
        try {
            val url = images.currentUrl(currentIndex)
            if (url.isBlank()) {
                Uni.showToast("暂无可分享图片")
                return@launch
            }
            Uni.showLoading("准备分享...")
            val localPath = withContext(Dispatchers.IO) {
                localPath(context, url)
            }
            Uni.hideLoading()
            if (localPath.isBlank()) {
                Uni.showFailToast("下载失败")
                return@launch
            }
            val ok = weChatService.shareImage(
                filePath = localPath,
                config = MessageConfig(
                    title = "图片",
                    content = "",
                    scene = scene
                )
            )
            if (!ok) {
                Uni.showFailToast("分享失败")
            }
        } finally {
            Uni.hideLoading()
            opRunning.setOpRunning(false)
        }
    }
}
