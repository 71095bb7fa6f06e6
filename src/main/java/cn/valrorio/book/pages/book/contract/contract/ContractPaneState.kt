/*
 * Per-pane state that bundles a query param, selected filters, loaded items and paging info with
 * four separate loading booleans, so more than one can be true at once.
 */
package cn.valrorio.book.pages.book.contract.contract

import cn.valrorio.book.pages.book.contract.contract.components.item.ContractSelectItemData

/**
 * Every field has a default, so ContractPaneState() gives empty lists, all flags false and a
 * current contract id of 0.
 */
data class ContractPaneState(
    val param: ContractQueryParam = ContractQueryParam(),
    val selectedList: List<ContractSelectedFilterItem> = emptyList(),
    val dataList: List<ContractSelectItemData> = emptyList(),
    val pageInfo: ContractPageInfo = ContractPageInfo(),
    val isFirstLoading: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val currentContractId: Long = 0,
)
