/*
 * Removes the book.drawer.sort subscription identified by subscriptionId when a Compose disposable
 * effect ends.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class EventOffDisposable(
    private val subscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("book.drawer.sort", subscriptionId)
    }
}
