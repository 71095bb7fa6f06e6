/*
 * Groups the initial support data for a sale: last pay type, custom and pay-type items, balance
 * flag, approval flows, linked bookset and subjects.
 */
package cn.valrorio.book.pages.book.car.sale

import cn.valrorio.book.services.BookCustomItem

/**
 * No field has a default, so every value must be passed in.
 */
internal data class SaleInitialSupportData(
    val lastPayType: String,
    val customItems: List<BookCustomItem>,
    val payTypeItems: List<SalePayAccountItem>,
    val showBalance: Boolean,
    val approvalFlows: List<SaleApprovalFlowOption>,
    val linkedBookset: SaleLinkedBookset,
    val subjects: List<SaleSubjectItem>
)
