package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostDailyApprovalFlow
import cn.valrorio.book.pages.book.daily.create.components.CostDailyLinkedBookset
import cn.valrorio.book.pages.book.daily.create.components.CostDailySubjectBindItem
import cn.valrorio.book.pages.book.daily.create.components.CostDailySubjectItem
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPayAccountItem
import cn.valrorio.book.pages.book.daily.create.components.SaleDailyApprovalFlow
import cn.valrorio.book.pages.book.daily.create.components.SaleDailyLinkedBookset
import cn.valrorio.book.pages.book.daily.create.components.SaleDailySubjectBindItem
import cn.valrorio.book.pages.book.daily.create.components.SaleDailySubjectItem

/**
 * Immutable capture of the daily-create page state: flags, both cost and sale bill drafts, the
 * optional refund bill, pick lists and approval data. Because it is a data class, two snapshots
 * compare equal only when every field matches, including list contents. Flags ending in
 * FocusConsumed or starting with restore are separate per tab, so a cost-side value never changes
 * the sale side. The internal modifier keeps the type inside this module.
 */
internal data class DailyCreatePageSnapshot(
    val initialized: Boolean,
    val initialCostAmountFocusConsumed: Boolean,
    val initialSaleAmountFocusConsumed: Boolean,
    val restoreCostAmountFocus: Boolean,
    val restoreSaleAmountFocus: Boolean,
    val title: String,
    val isCreate: Boolean,
    val activeTabIndex: Int,
    val isDirty: Boolean,
    val isAppring: Boolean,
    val refund: Boolean,
    val fromPage: String,
    val goHome: Boolean,
    val startDate: String,
    val endDate: String,
    val overviewAuth: Boolean,
    val book: DailyCreateBookState,
    val costBill: CostRefundDailyBillDetail,
    val saleBill: CostRefundDailyBillDetail,
    val refundBill: CostRefundDailyBillDetail?,
    val payTypes: List<CostRefundDailyPayAccountItem>,
    val showBalance: Boolean,
    val costBindItems: List<CostDailySubjectBindItem>,
    val saleBindItems: List<SaleDailySubjectBindItem>,
    val costSubjects: List<CostDailySubjectItem>,
    val saleSubjects: List<SaleDailySubjectItem>,
    val costBookset: CostDailyLinkedBookset?,
    val saleBookset: SaleDailyLinkedBookset?,
    val costFlows: List<CostDailyApprovalFlow>,
    val saleFlows: List<SaleDailyApprovalFlow>,
    val approvalRecords: List<Map<String, Any?>>,
    val flowRecords: List<Map<String, Any?>>,
)
