/*
 * Ties book and pane state to one fixed page and exposes a suspend loader that fetches pages for
 * it through requestSmoothPage.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData
import cn.valrorio.common.components.SmoothPagedListPage

private class ContractRequestSmoothPageAction(
    private val book: MutableState<ContractBookContext?>,
    private val panes: MutableState<List<ContractPaneState>>,
    private val page: Int,
) {
    /**
     * page stays fixed per instance while pageIndex varies per call.
     */
    suspend fun invoke(pageIndex: Int): SmoothPagedListPage<ContractSelectItemData> {
        return requestSmoothPage(
            book = book,
            panes = panes,
            page = page,
            requestPageIndex = pageIndex
        )
    }
}
