/*
 * Holds the list state for three tabs and paging state for two of them, and remembers which tab
 * was left for a child route so it can be restored once.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.my.MyPageState

internal class CustomerTipPageState {
    val afterSaleListUiState: CustomerListUiState = CustomerListUiState()
    val followListUiState: CustomerListUiState = CustomerListUiState()
    val orderListUiState: CustomerListUiState = CustomerListUiState()
    val followPageState: MyPageState = MyPageState()
    val orderPageState: MyPageState = MyPageState()
    /**
     * Set only by markChildNavigation and cleared by consume, so a marked tab is restored a single
     * time.
     */
    private var pendingTab: Int? = null

    fun markChildNavigation(tab: Int) {
        pendingTab = normalizeTipIndex(tab)
        listUiState(tab).rememberChildRouteNavigation()
    }

    /**
     * Returns the marked tab if any, else initialTab, both normalized; after this call a second
     * call falls back to initialTab.
     */
    fun consume(initialTab: Int): Int {
        val tab = pendingTab
        pendingTab = null
        return normalizeTipIndex(tab ?: initialTab)
    }

    /**
     * Any normalized index other than 0 or 1 gets the order list state.
     */
    fun listUiState(tab: Int): CustomerListUiState = when (normalizeTipIndex(tab)) {
        0 -> afterSaleListUiState
        1 -> followListUiState
        else -> orderListUiState
    }
}
