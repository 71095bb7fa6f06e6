/*
 * Suspend function object that animates the given pager back to page 0 and returns when that
 * scroll call completes; the scope argument is not read.
 */
package cn.valrorio.finance.pages.bookset.add.subject

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

class AddSubjectScrollToFirstPage(
    private val pagerState: PagerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(0)
    }
}
