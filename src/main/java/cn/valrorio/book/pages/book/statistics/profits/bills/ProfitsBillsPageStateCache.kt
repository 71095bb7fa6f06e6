/*
 * Bundles the state of a member's sold-bills page into one immutable value. It holds the book and
 * member identity, the filter params and sold condition, and the loaded bill data and list. It
 * also tracks the paging position and an optional smooth paged list source.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.models.SoldFilterParams

/**
 * Defaults give a fresh page: page 1, no bills, lastPage and initialLoaded false, smoothList null.
 * The condition comes from defaultSoldFilterCondition().
 */
internal data class ProfitsBillsPageStateCache(
    val pageTitle: String = "成员已售页面",
    val bookId: Long = 0L,
    val memberRole: String = "成员",
    val memberTarget: MemberTarget = MemberTarget(),
    val filterParams: SoldFilterParams = SoldFilterParams(),
    val condition: SoldCondition = defaultSoldFilterCondition(),
    val billData: SoldData = SoldData(),
    val billList: List<Bill> = emptyList(),
    val pageNum: Int = 1,
    val lastPage: Boolean = false,
    val initialLoaded: Boolean = false,
    val smoothList: SmoothPagedListDataSource<Bill>? = null,
)
