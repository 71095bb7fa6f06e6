package cn.valrorio.shop.pages.shop.share.preview.download

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("SharePreviewDownload")

/**
 * 批量下载:逐张 await 渲染图写相册,统计成功/失败。
 */
private fun downloadAll(state: PreviewDownloadState, scope: CoroutineScope, context: Context) {
    // Rejects a new batch while one is downloading or a render is in progress.
    if (state.downloading || state.rendering) return
    if (state.renderItems.isEmpty()) {
        Uni.showToast("无可下载车辆")
        return
    }
    // The flag is set before launching, so a second tap that arrives before the coroutine starts
    // is already rejected by the guard above.
    state.downloading = true
    state.doneCount = 0
    state.successCount = 0
    state.failCount = 0
    scope.launch {
        try {
            state.renderItems.forEachIndexed { index, item ->
                state.selectedIndex = index
                // The progress label is 1-based; with 5 items, index 2 shows "正在下载3/5".
                Uni.showLoading("正在下载${index + 1}/${state.renderItems.size}")
                val path = withContext(Dispatchers.IO) { downloadFilePath(context, item, index) }
                // A blank path counts as a failure without attempting the album save.
                val saved = if (path.isNotBlank()) saveImageToAlbumAwait(path) else false
                // Each item is counted exactly once, so successCount + failCount equals doneCount.
                if (saved) state.successCount++ else state.failCount++
                state.doneCount = index + 1
            }
            if (state.failCount > 0) {
                Uni.showFailToast("部分下载失败，请重试")
            } else {
                Uni.showSuccessToast("批量下载完成")
            }
        } catch (e: Exception) {
            // An exception stops the loop, so the remaining items are neither saved nor counted.
            logger.error("[SharePreviewDownload] download failed", e.message ?: "")
            Uni.showFailToast("下载失败")
        } finally {
            // Runs on success, exception or cancellation, so the loading overlay and the
            // downloading flag are never left set.
            Uni.hideLoading()
            state.downloading = false
        }
    }
}

private fun clearCacheAndRun(onClear: () -> Unit) {
    // The cache is cleared before onClear runs.
    PreviewDownloadPageStateCache.clear()
    onClear()
}

private fun selectIndex(state: PreviewDownloadState, index: Int) {
    state.selectedIndex = index
}

private fun switchFuzzyAction(state: PreviewDownloadState, scope: CoroutineScope) {
    switchFuzzy(state, scope)
}

private fun openCustomTextAction(state: PreviewDownloadState, textState: MutableState<String>, dialogState: MutableState<Boolean>) {
    openCustomText(state, textState, dialogState)
}

private fun previewCurrentCarAction(state: PreviewDownloadState, onNavigate: (String, Map<String, Any?>) -> Unit) {
    previewCurrentCar(state, onNavigate)
}

private fun downloadAllAction(state: PreviewDownloadState, scope: CoroutineScope, context: Context) {
    downloadAll(state, scope, context)
}

@Composable
private fun RowScope.DownloadButtonLabel(state: PreviewDownloadState) {
    Text(
        text = "开始下载(${state.renderItems.size}张)",
        color = Color.White,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

private fun customTextChanged(textState: MutableState<String>, value: String) {
    // Input is cut to 200 characters; pasting 205 keeps the first 200 and shows the toast below.
    val text = value.take(200)
    writeCustomText(textState, text)
    if (value.length > 200) Uni.showToast("最多200个字")
}

private fun hideCustomTextDialog(dialogState: MutableState<Boolean>) {
    setDialogVisible(dialogState, false)
}

private fun confirmCustomText(dialogState: MutableState<Boolean>, textState: MutableState<String>, state: PreviewDownloadState, scope: CoroutineScope) {
    setDialogVisible(dialogState, false)
    updateCustomText(state, scope, readCustomText(textState))
}

@Composable
private fun PreviewDownloadCustomTextDialog(
    value: String,
    textColor: Color,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PreviewDownloadCustomTextConfirmButton(onConfirm = onConfirm) },
        dismissButton = { PreviewDownloadCustomTextDismissButton(onDismiss = onDismiss) },
        title = {
            Text(
                text = "自定义文字",
                color = textColor,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = { Text("输入自定义文字") },
                maxLines = 3,
                minLines = 3
            )
        }
    )
}
