/*
 * Internal snapshot of the contract page: book context, overview flags, tabs, panes, active tab
 * index and search text.
 */
package cn.valrorio.book.pages.book.contract.contract

internal data class ContractPageCacheState(
    val book: ContractBookContext,
    val overviewAuth: Boolean,
    val isOverview: Boolean,
    val activeTabIndex: Int,
    val tabs: List<ContractTabItem>,
    val panes: List<ContractPaneState>,
    val searchText: String,
    val pendingShakeKey: String = "",
)
