package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("ShopPosterPreview")

private fun requestSwitch(
    scope: CoroutineScope,
    isSwitchingIndex: MutableState<Boolean>,
    isProcessing: MutableState<Boolean>,
    typeIndexState: MutableIntState,
    selectedIndexState: MutableIntState,
    previewPayloadState: MutableState<ShopPosterPreviewPayload>,
    maxIndexState: MutableIntState,
    payloadGridState: MutableState<List<List<ShopPosterPreviewPayload>>>,
    renderNonceState: MutableIntState,
    offset: Int
) {
    // Ignore new requests while a switch, save or delete is running, so two index changes never
    // interleave.
    if (isSwitchingIndex.value || isProcessing.value) {
        return
    }
    val payload = previewPayloadState.value
    val target = nextIndex(
        offset = offset,
        typeIndex = typeIndexState.intValue,
        selectedIndex = selectedIndexState.intValue,
        typeLength = payload.typeLength,
        currentTypeMaxIndex = maxIndexState.intValue
    )
    // Use the already loaded payload if present, otherwise ask the preview page for it.
    val cachedPayload = payloadGridState.value.getOrNull(target.first)?.getOrNull(target.second)
    // A cached payload is applied at once, with no coroutine, and never sets the switching flag.
    if (cachedPayload != null) {
        applyNextPayload(
            previewPayloadState,
            typeIndexState,
            selectedIndexState,
            maxIndexState,
            renderNonceState,
            cachedPayload
        )
        return
    }
    scope.launch {
        isSwitchingIndex.value = true
        try {
            val indexPayload = mapOf(
                "typeIndex" to target.first,
                "selectedIndex" to target.second
            )
            // The wait is created before the event fires, so a reply sent while the event is
            // firing is not missed. The timeout is 1800 ms.
            val deferredPayload = scope.awaitPreviewIndexResult(1800L)
            EventUtil.fire("shop_poster_preview_index", indexPayload)
            val resolvedPayload = deferredPayload.await()
            // A null result leaves the indices unchanged and shows a failure toast.
            if (resolvedPayload != null) {
                applyNextPayload(
                    previewPayloadState,
                    typeIndexState,
                    selectedIndexState,
                    maxIndexState,
                    renderNonceState,
                    resolvedPayload
                )
                return@launch
            }
            Uni.showFailToast("切换失败，请稍后重试")
        } finally {
            // Runs on success, failure or cancellation, so later switch requests are not blocked
            // for good.
            isSwitchingIndex.value = false
        }
    }
}

private fun deleteCurrentPoster(
    isProcessing: MutableState<Boolean>,
    scope: CoroutineScope,
    onBack: () -> Unit,
    typeIndexState: MutableIntState,
    selectedIndexState: MutableIntState
) {
    if (isProcessing.value) {
        return
    }
    Uni.showModal(
        content = "确定删除此海报吗？",
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                // The modal callback is not suspending, so the delete runs in a new coroutine.
                scope.launch {
                    deleteCurrentPosterBody(
                        scope = scope,
                        onBack = onBack,
                        isProcessing = isProcessing,
                        typeIndexState = typeIndexState,
                        selectedIndexState = selectedIndexState
                    )
                }
            }
        }
    )
}

private fun downloadCurrentPoster(
    scope: CoroutineScope,
    isProcessing: MutableState<Boolean>,
    context: Context,
    data: PosterCssData,
    previewPayloadState: MutableState<ShopPosterPreviewPayload>
) {
    if (isProcessing.value) {
        return
    }
    scope.launch {
        isProcessing.value = true
        Uni.showLoading("正在保存...")
        try {
            val imagePath = exportCurrentImage(context, data, previewPayloadState)
            // A blank path means the export produced no file, so saving is skipped and reported as
            // a failure.
            val success = if (imagePath.isBlank()) {
                false
            } else {
                saveImageToAlbumAwait(imagePath)
            }
            if (success) {
                Uni.showSuccessToast("保存成功")
            } else {
                Uni.showFailToast("保存失败")
            }
        } catch (exception: Exception) {
            logger.error("[ShopPosterPreview] download failed", exception.message.orEmpty())
            Uni.showFailToast("保存失败")
        } finally {
            // The loading dialog is closed and the lock is released on every outcome, including
            // exceptions.
            Uni.hideLoading()
            isProcessing.value = false
        }
    }
}
