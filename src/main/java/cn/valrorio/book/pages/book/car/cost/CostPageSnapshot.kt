/*
 * Holds one cost page's state as a single immutable value that CostPageStateCache stores under a
 * string key. Every field has a default, so CostPageSnapshot() stands for a page in add mode with
 * nothing loaded, no images, records or accounts, and a scroll offset of zero.
 */
package cn.valrorio.book.pages.book.car.cost

import cn.valrorio.book.pages.book.car.cost.components.CostImageItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.CommonCostItem

/**
 * As a data class, an updated state is made with copy(...) and equality compares every field; the
 * lists are kept as the references passed in.
 */
internal data class CostPageSnapshot(
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val title: String = "",
    val isAdd: Boolean = true,
    val canModifyInfo: Boolean = true,
    val canDelCost: Boolean = true,
    val isUpt: Boolean = false,
    val isLoaded: Boolean = false,
    val activeAmountIndex: Int = -1,
    val currentCost: CommonCostItem = CommonCostItem(),
    val imgList: List<CostImageItem> = emptyList(),
    val flowRecords: List<ApprTimelineFlow> = emptyList(),
    val refundCostCache: CommonCostItem? = null,
    val billCostList: List<CommonCostItem> = emptyList(),
    val payAccount: List<CostPayAccountItem> = emptyList(),
    val payTypeItems: List<CostPayAccountItem> = emptyList(),
    val lastPayType: String = "其他",
    val showBalance: Boolean = true,
    val defaultBooksetName: String = "",
    val defaultBooksetId: Long = 0L,
    val scrollOffset: Int = 0
)
