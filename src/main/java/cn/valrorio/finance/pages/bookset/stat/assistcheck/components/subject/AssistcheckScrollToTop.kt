/*
 * Animates the given list back to its first item, discarding any exception the scroll throws.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState

/** 平滑滚到第 0 项 */
class AssistcheckScrollToTop(private val listState: LazyListState) {
    suspend operator fun invoke() {
        runCatching { listState.animateScrollToItem(0) }
    }
}
