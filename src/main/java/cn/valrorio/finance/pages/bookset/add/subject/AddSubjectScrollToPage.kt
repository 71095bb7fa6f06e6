/*
 * Suspend function object that animates the pager to the page index fixed at construction; for
 * example, index 2 scrolls to the third page.
 */
package cn.valrorio.finance.pages.bookset.add.subject

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

class AddSubjectScrollToPage(
    private val pagerState: PagerState,
    private val index: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(index)
    }
}
