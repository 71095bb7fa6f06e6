/*
 * Effect cleanup that first saves the scroll state's current offset to BookManageScrollCache, then
 * removes its subscription from main.routeTransition.finished by id.
 */
package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class ScrollRestoreDisposer(
  private val scrollPositionKey: String,
  private val scrollState: ScrollState,
  private val transitionSubscriptionId: String
) : DisposableEffectResult {
  override fun dispose() {
    BookManageScrollCache.update(scrollPositionKey, scrollState.value)
    EventUtil.off("main.routeTransition.finished", transitionSubscriptionId)
  }
}
