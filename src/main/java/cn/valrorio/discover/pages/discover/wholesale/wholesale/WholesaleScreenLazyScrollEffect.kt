package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// Scrolls the list back to the top with an animation.
internal class WholesaleScreenLazyScrollEffect(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; scrolling runs in the caller's coroutine and suspends until
     * the animation ends.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
