/*
 * Cleans up when the owning effect leaves composition. It first runs the book-change unsubscribe
 * callback, then removes four event listeners, each by its event name and the id passed in.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class BookMenusDisposableEffect(
    private val unsubscribeBookChange: () -> Unit,
    private val sortId: String,
    private val countRefreshId: String,
    private val permissionRefreshId: String,
    private val newCountId: String
) : DisposableEffectResult {
    override fun dispose() {
        unsubscribeBookChange()
        EventUtil.off("book.menus.sort", sortId)
        EventUtil.off("book.menus.count.refresh", countRefreshId)
        EventUtil.off("book.permission.reload", permissionRefreshId)
        EventUtil.off("getNewCount", newCountId)
    }
}
