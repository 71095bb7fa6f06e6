/*
 * Gathers eight values into one immutable object, and none of them has a default, so every one
 * must be passed on construction.
 */
package cn.valrorio.book.pages.book.car.cost

import cn.valrorio.book.services.BookCustomItem

/**
 * payTypeItems and payAccount share one element type, so swapping them in a call still compiles.
 */
data class CostInitialSupportData(
    val lastPayType: String,
    val customItems: List<BookCustomItem>,
    val payTypeItems: List<CostPayAccountItem>,
    val payAccount: List<CostPayAccountItem>,
    val showBalance: Boolean,
    val approvalFlows: List<CostApprovalFlowOption>,
    val linkedBookset: CostLinkedBookset,
    val subjects: List<CostSubjectItem>
)
