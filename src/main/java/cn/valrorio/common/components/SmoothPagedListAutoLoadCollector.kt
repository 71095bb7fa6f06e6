/*
 * Watches emissions that carry a first-page-fits flag, and makes paging load page two at most once
 * while the first page fits the viewport without scrolling and more items remain. The two
 * MutableState flags hold this across emissions: a raised user-scrolled flag suppresses the load,
 * and this collector raises the triggered flag itself.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.flow.FlowCollector

private class SmoothPagedListAutoLoadCollector<T : Any>(
    private val dataSource: SmoothPagedListDataSource<T>,
    private val safePageSize: Int,
    private val pagingItems: LazyPagingItems<T>,
    private val initialSecondPageTriggered: MutableState<Boolean>,
    private val initialViewportUserScrolled: MutableState<Boolean>
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val firstPageFits = value.second
        // Every check must pass to go on; for example, with safePageSize 20 the initial total must
        // be 21 or more, and itemCount must also be at least 21.
        if (!dataSource.autoLoadSecondPageWhenFirstPageFits ||
            initialSecondPageTriggered.value ||
            initialViewportUserScrolled.value ||
            !dataSource.firstPageReady ||
            dataSource.initialTotalCount <= safePageSize ||
            dataSource.lastPage ||
            dataSource.isPageLoaded(2) ||
            !firstPageFits ||
            pagingItems.itemCount <= safePageSize
        ) {
            return
        }
        // Set before the access so later emissions stop at the guard above.
        initialSecondPageTriggered.value = true
        // Accessing the first item of the second page makes paging load it
        pagingItems[safePageSize]
    }
}
