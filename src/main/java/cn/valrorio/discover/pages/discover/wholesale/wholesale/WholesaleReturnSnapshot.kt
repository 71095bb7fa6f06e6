/*
 * Holds the wholesale page's list, filters, paging source and scroll positions, tagged with a user
 * id, so the page can be rebuilt where it was left.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import cn.valrorio.common.components.SmoothPagedListDataSource

internal data class WholesaleReturnSnapshot(
    val userId: Long,
    val param: WholesaleParam,
    val condition: WholesaleCondition,
    val list: List<WholesaleCarRow>,
    val smoothList: SmoothPagedListDataSource<WholesaleCarRow>,
    val showBtn: Boolean,
    val loadFailed: Boolean,
    val listIndex: Int,
    val listOffset: Int,
    val selectedScroll: Int,
    val loaded: Boolean,
    val pendingShakeKey: String
)
