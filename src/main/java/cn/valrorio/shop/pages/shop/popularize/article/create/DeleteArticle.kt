/*
 * Deletes the article on the server off the main thread and reports the outcome by toast; on
 * success it fires a sticky change event, clears the draft cache and leaves the page after a
 * pause.
 */
package cn.valrorio.shop.pages.shop.popularize.article.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShopArticle
import cn.valrorio.shop.services.shopArticleService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun deleteArticle(
    initialArticle: ShopArticle,
    saving: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    Uni.showLoading("正在删除...")
    val result = withContext(Dispatchers.IO) {
        shopArticleService.deleteArticle(initialArticle.id)
    }
    Uni.hideLoading()
    // Saving is cleared on failure, so the buttons unlock for a retry; after a success it stays set
    // until the page closes.
    setSaving(saving, result.success)
    if (!result.success) {
        Uni.showFailToast(result.message.ifBlank { "删除失败" })
        return
    }
    EventUtil.fireSticky(
        "shop.article.changed",
        mapOf("action" to "delete", "id" to initialArticle.id)
    )
    Uni.showSuccessToast("删除成功")
    ShopArticleDraftCache.clear()
    // The 800 ms pause leaves the success toast visible before leaving the page, and reading
    // .value at call time runs the newest back callback.
    delay(800)
    latestOnBack.value()
}
