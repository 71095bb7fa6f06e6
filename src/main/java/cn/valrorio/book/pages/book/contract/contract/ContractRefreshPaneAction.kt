/*
 * Binds the pane list, paged data sources, book and tabs to one fixed page, so refreshPane can
 * later be run for that page.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData
import cn.valrorio.common.components.SmoothPagedListDataSource

private class ContractRefreshPaneAction(
    private val panes: MutableState<List<ContractPaneState>>,
    private val smoothLists: List<SmoothPagedListDataSource<ContractSelectItemData>>,
    private val book: MutableState<ContractBookContext?>,
    private val tabs: MutableState<List<ContractTabItem>>,
    private val page: Int,
) {
    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun invoke() {
        refreshPane(
            panes = panes,
            smoothLists = smoothLists,
            book = book,
            tabs = tabs,
            page = page
        )
    }
}
