/*
 * Deletes the poster chosen by typeIndex and selectedIndex by firing an event and awaiting a
 * boolean reply event, with processing and a loading indicator active throughout; the finally
 * block clears both on every path.
 */
package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteCurrentPoster(
    scope: CoroutineScope,
    onBack: () -> Unit,
    processing: MutableState<Boolean>,
    typeIndex: MutableIntState,
    selectedIndex: MutableIntState
) {
    processing.value = true
    Uni.showLoading("删除中...")
    try {
        // Listen for the result before firing the delete event
        val deferred = scope.awaitBooleanResult("shop_poster_preview_delete_result", 8_000)
        EventUtil.fire("shop_poster_preview_delete", mapOf(
            "typeIndex" to typeIndex.intValue,
            "selectedIndex" to selectedIndex.intValue
        ))
        val result = deferred.await()
        // Only an exact true counts as success and navigates back; false or null shows the failure
        // toast.
        if (result == true) onBack() else Uni.showFailToast("删除失败，请稍后重试")
    } catch (e: Exception) {
        logger.error("[ShopPosterPreview] delete failed", e.message ?: "")
        Uni.showFailToast("删除失败，请稍后重试")
    } finally {
        Uni.hideLoading()
        processing.value = false
    }
}
