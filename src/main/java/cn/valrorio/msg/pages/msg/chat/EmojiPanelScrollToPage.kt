/*
 * Animates a PagerState to a fixed page index. It is wrapped as a suspend function object so that
 * a coroutine scope can launch it.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class EmojiPanelScrollToPage(
    private val pagerState: PagerState,
    private val index: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(index)
    }
}
