/*
 * Cleanup object for Compose's DisposableEffect. On dispose it calls the two supplied off
 * callbacks, removes the book.drawer.sort listener registered under sortSubscriptionId, and then
 * hides the loading indicator.
 */
package cn.valrorio.book.pages.book.manage.books

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

// 页面销毁时取消各项订阅并隐藏加载框。
class BookManageDisposeEffect(
    private val offBook: () -> Unit,
    private val offBookset: () -> Unit,
    private val sortSubscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        offBook()
        offBookset()
        EventUtil.off("book.drawer.sort", sortSubscriptionId)
        Uni.hideLoading()
    }
}
