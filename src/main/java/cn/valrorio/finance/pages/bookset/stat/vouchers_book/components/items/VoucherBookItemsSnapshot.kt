/*
 * Captures what a vouchers-book item list needs to restore itself: the query parameters, the
 * chosen filters, loaded rows, stats, paging state, the item and person options, and the scroll
 * position.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item.VoucherBookItemData

/**
 * An all-default instance has empty lists, a scroll index and offset of 0, and loaded set to
 * false.
 */
internal data class VoucherBookItemsSnapshot(
    val param: VoucherBookParam = VoucherBookParam(),
    val selectedList: List<SelectedFilterItem> = emptyList(),
    val list: List<VoucherBookItemData> = emptyList(),
    val statData: VoucherBookStatData = VoucherBookStatData(),
    val pageInfo: VoucherBookPageInfo = VoucherBookPageInfo(),
    val itemOptions: List<String> = emptyList(),
    val persons: List<PersonOption> = emptyList(),
    val listIndex: Int = 0,
    val listOffset: Int = 0,
    val loaded: Boolean = false
)
