package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun noOpAction() {}

fun ignoreResult(message: String, data: Map<String, Any>) = Unit

private fun PreviewDownloadState.currentRenderItem(): PreviewDownloadRenderItem? {
    return renderItems.getOrNull(selectedIndex)
}

private fun PreviewDownloadState.rebuildRenderItems(scope: CoroutineScope, toast: Boolean = false) {
    // Set before launching, so a call made while a rebuild is running returns here instead of
    // starting a second one.
    if (rendering) return
    rendering = true
    renderDoneCount = 0
    scope.launch {
        var failedCount = 0
        val renderedItems = mutableListOf<PreviewDownloadRenderItem>()
        try {
            val base = payload.baseTemplate()
            if (base == null || payload.list.isEmpty()) {
                renderItems = emptyList()
                selectedIndex = -1
                // An empty list clears the preview without a toast; only a missing template with
                // cars present warns.
                if (payload.list.isNotEmpty()) {
                    Uni.showFailToast("模板数据异常，请返回重试")
                }
                // Returning here still runs the finally block, so the rendering and loading flags
                // are cleared.
                return@launch
            }
            payload.list.forEachIndexed { index, item ->
                val rendered = withContext(Dispatchers.IO) {
                    renderCarTemplate(
                        payload = payload,
                        template = base,
                        car = item,
                        index = index,
                    )
                }
                if (rendered != null) {
                    renderedItems.add(rendered)
                } else {
                    failedCount += 1
                }
                // Counts attempted cars, failures included, so progress reaches the list size,
                // e.g. 5 of 5 with 2 failed.
                renderDoneCount = index + 1
            }
            // Failed cars are dropped, so renderItems positions may not match payload.list
            // positions.
            renderItems = renderedItems
            selectedIndex = selectedIndex.coerceInRenderItems(renderedItems)
            if (toast) {
                if (failedCount > 0) {
                    Uni.showFailToast("部分车辆渲染失败，请稍后重试")
                } else {
                    Uni.showSuccessToast("已更新全部预览")
                }
            }
        } finally {
            // Always reset the progress flags, also when rendering fails
            renderDoneCount = 0
            rendering = false
            loading = false
        }
    }
}

private fun PreviewDownloadState.switchFuzzy(scope: CoroutineScope) {
    if (downloading || rendering || payload.list.isEmpty()) return
    // Cycle through the price mask types 0..4
    val next = if (payload.fuzzyPriceType >= 4) 0 else payload.fuzzyPriceType + 1
    payload = payload.copy(fuzzyPriceType = next)
    // The rebuild runs asynchronously, so the toast below appears before rendering finishes.
    rebuildRenderItems(scope, false)
    Uni.showToast(itemPriceMaskLabel(next))
}

private fun PreviewDownloadState.previewCurrentCar(onJump: (String, Map<String, Any>) -> Unit) {
    val current = currentRenderItem() ?: return
    PreviewDownloadPageStateCache.save(payload, selectedIndex)
    onJump(
        "pages/shop/stores/details/details",
        mapOf("sbId" to current.sbId, "storeId" to payload.storeId)
    )
}

private fun PreviewDownloadState.updateCustomText(scope: CoroutineScope, text: String) {
    if (downloading || rendering) return
    payload = payload.withCustomText(text)
    rebuildRenderItems(scope, false)
    Uni.showSuccessToast("修改成功")
}

private fun PreviewDownloadState.openCustomText(
    pendingCustomText: MutableState<String>,
    customDialog: MutableState<Boolean>
) {
    // A missing template opens the dialog with empty text.
    pendingCustomText.value = payload.baseTemplate()?.customText.orEmpty()
    customDialog.value = true
}
