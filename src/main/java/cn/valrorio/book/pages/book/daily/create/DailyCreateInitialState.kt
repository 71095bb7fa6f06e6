/*
 * Holds the starting state of the daily entry create screen as one immutable value, with a default
 * for every field, so a no-argument construction gives a fresh create-mode state. Cost and sale
 * data are kept side by side: separate bills, bind items, subjects, linked booksets and approval
 * flows, with refund data optional. Being a data class, copy(...) returns a new state that keeps
 * every field not named.
 */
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
import cn.valrorio.book.pages.book.daily.create.components.nowDate

/**
 * Defaults are evaluated on each construction: nowDate() runs separately for startDate and
 * endDate, and createDailyBill runs once per bill, with only the "支出" and "收入" arguments
 * differing. refundBill, costBookset and saleBookset start null and every list starts empty, so
 * readers must handle those absent values.
 */
data class DailyCreateInitialState(
    val title: String = "日常记账",
    val isCreate: Boolean = true,
    val activeTabIndex: Int = 0,
    val isDirty: Boolean = false,
    val isAppring: Boolean = false,
    val refund: Boolean = false,
    val fromPage: String = "日常",
    val goHome: Boolean = true,
    val startDate: String = nowDate(),
    val endDate: String = nowDate(),
    val overviewAuth: Boolean = true,
    val book: DailyCreateBookState = DailyCreateBookState(),

    val costBill: CostRefundDailyBillDetail = createDailyBill("支出"),
    val saleBill: CostRefundDailyBillDetail = createDailyBill("收入"),
    val refundBill: CostRefundDailyBillDetail? = null,

    val payTypes: List<CostRefundDailyPayAccountItem> = emptyList(),
    val showBalance: Boolean = false,
    val costBindItems: List<CostDailySubjectBindItem> = emptyList(),
    val saleBindItems: List<SaleDailySubjectBindItem> = emptyList(),
    val costSubjects: List<CostDailySubjectItem> = emptyList(),
    val saleSubjects: List<SaleDailySubjectItem> = emptyList(),
    val costBookset: CostDailyLinkedBookset? = null,
    val saleBookset: SaleDailyLinkedBookset? = null,
    val costFlows: List<CostDailyApprovalFlow> = emptyList(),
    val saleFlows: List<SaleDailyApprovalFlow> = emptyList(),
    val approvalRecords: List<Map<String, Any?>> = emptyList(),
    val flowRecords: List<Map<String, Any?>> = emptyList()
)
