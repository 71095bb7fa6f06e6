package cn.valrorio.common.pages.common.image_preview

import android.content.Context
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import cn.valrorio.common.services.ossService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── 旋转当前图片：下载旋转后的图片、重新上传并替换当前项 ──

private fun rotateCurrent(urls: SnapshotStateList<String>, scope: CoroutineScope, opRunning: MutableState<Boolean>, currentIndex: MutableIntState, displayUrls: SnapshotStateList<String>, longFlags: SnapshotStateList<Boolean>, logger: Logger, context: Context, params: CommonImagePreviewParams, direction: Int) {
    if (isOpRunning(opRunning) || urls.isEmpty()) return
    val target = currentUrl(urls, currentIndex); if (target.isBlank()) return
    // The flag is set before launching, so a second tap that arrives while the coroutine is
    // starting is already turned away. The finally block always clears it and hides the loading
    // indicator, whether the step returns early, fails or succeeds.
    setOpRunning(opRunning, true)
    scope.launch {
        Uni.showLoading("处理中...")
        try {
            val rotatedUrl = buildRotateUrl(target, direction)
            val localPath = withContext(Dispatchers.IO) { localPath(context, rotatedUrl) }
            if (localPath.isBlank()) { Uni.showFailToast("下载失败"); return@launch }
            val uploadResp = ossService.uploadImage(localPath)
            val persistedUrl = uploadResp.url.trim(); if (persistedUrl.isBlank()) { Uni.showFailToast("保存失败"); return@launch }
            // The index is read again after the upload instead of reusing the one read before it.
            // All three lists are written at the same position so they stay aligned, and the long
            // flag is cleared because the new image has not been measured.
            val idx = readCurrentIndex(currentIndex); urls[idx] = persistedUrl; displayUrls[idx] = buildDisplayUrl(persistedUrl); longFlags[idx] = false
            // The action reports the original URL next to the uploaded one, so the caller can swap
            // its copy of the image.
            triggerAction(params, ImagePreviewActionPayload("modify", "", target, persistedUrl))
            Uni.showSuccessToast("已保存")
        } catch (e: Exception) { logger.error("[ImagePreviewPage] rotate error", e.message); Uni.showFailToast("保存失败")
        } finally { Uni.hideLoading(); setOpRunning(opRunning, false) }
    }
}

@Composable
fun PagerScope.PreviewPage(
    urls: SnapshotStateList<String>, displayUrls: SnapshotStateList<String>, longFlags: SnapshotStateList<Boolean>,
    scope: CoroutineScope, context: Context, active: Boolean,
    zoom: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState,
    currentIndex: MutableIntState, opRunning: MutableState<Boolean>, page: Int,
) {
    val index = previewImageIndex(page, urls.size)
    ImagePreviewSlide(
        displayUrls.getOrNull(index).orEmpty(), longFlags.getOrNull(index) == true,
        readZoom(zoom), readOffsetX(offsetX), readOffsetY(offsetY),
        remember { { dz: Float, pan: Offset -> applyTransform(zoom, offsetX, offsetY, dz, pan) } }, remember { { resetIfZoomed(zoom, offsetX, offsetY) } }, remember { { resetOrZoomIn(zoom, offsetX, offsetY) } },
        remember(index, scope, urls, context) { { showSaveMenu(index, currentIndex, scope, opRunning, urls, context) } }, remember(displayUrls, index) { { stripOssProcess(displayUrls, index) } },
        active,
    )
}

// ── 预览页的手势与菜单回调 ──

private fun applyTransform(zoom: MutableFloatState, ox: MutableFloatState, oy: MutableFloatState, dz: Float, pan: Offset) {
    // Zoom is held between 1x and 4x. At 1x the offsets are reset to zero, so an unzoomed image
    // can never be left panned off centre.
    val z = (readZoom(zoom) * dz).coerceIn(1f, 4f); writeZoom(zoom, z)
    if (z > 1f) { writeOffsetX(ox, readOffsetX(ox) + pan.x); writeOffsetY(oy, readOffsetY(oy) + pan.y) }
    else { writeOffsetX(ox, 0f); writeOffsetY(oy, 0f) }
}
private fun resetIfZoomed(zoom: MutableFloatState, ox: MutableFloatState, oy: MutableFloatState) { if (readZoom(zoom) > 1f) resetTransform(zoom, ox, oy) }
/**
 * A double tap either restores a zoomed image or jumps straight to 3x.
 */
private fun resetOrZoomIn(zoom: MutableFloatState, ox: MutableFloatState, oy: MutableFloatState) { if (readZoom(zoom) > 1f) resetTransform(zoom, ox, oy) else writeZoom(zoom, 3f) }

private fun showSaveMenu(index: Int, currentIndex: MutableIntState, scope: CoroutineScope, opRunning: MutableState<Boolean>, urls: SnapshotStateList<String>, context: Context) {
    // The current index is set to the long-pressed page first, because the save step reads the
    // current index rather than this page.
    writeCurrentIndex(currentIndex, index)
    Uni.showActionSheet(listOf("保存图像"), "取消") { result -> onSaveSelected(scope, opRunning, urls, currentIndex, context, result) }
}
private fun onSaveSelected(scope: CoroutineScope, opRunning: MutableState<Boolean>, urls: SnapshotStateList<String>, currentIndex: MutableIntState, context: Context, result: UniShowActionSheetResult) {
    // Only the first sheet entry saves the image. Cancel or any other result does nothing.
    if (result.tapIndex != 0) return
    saveCurrentImage(scope, opRunning, urls, currentIndex, context)
}

// 去掉 OSS 图片处理参数，改为显示原图
private fun stripOssProcess(urls: SnapshotStateList<String>, index: Int) { val url = urls.getOrNull(index).orEmpty(); if (url.contains("?x-oss-process")) urls[index] = url.substringBefore("?x-oss-process") }
