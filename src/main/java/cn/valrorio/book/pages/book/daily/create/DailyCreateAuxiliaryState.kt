/*
 * Groups supporting data for creating a daily entry into one immutable, file-private value. It
 * holds pay accounts, bind-item and flow lists as raw string-keyed maps, approval and flow
 * records, an optional related refund bill, contact persons keyed by Long, and two visibility
 * flags.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPayAccountItem
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPersonRef

private data class DailyCreateAuxiliaryState(
    val payTypes: List<CostRefundDailyPayAccountItem>,
    val linkedBooksetMap: Map<String, Any>?,
    val subjectMaps: List<Map<String, Any>>,
    val costBindItemMaps: List<Map<String, Any>>,
    val saleBindItemMaps: List<Map<String, Any>>,
    val flowMaps: List<Map<String, Any>>,
    val approvalRecords: List<Map<String, Any>>,
    val flowRecords: List<Map<String, Any>>,
    val relatedRefundBill: CostRefundDailyBillDetail?,
    val contactPersons: Map<Long, CostRefundDailyPersonRef>,
    val overviewAuth: Boolean,
    val showBalance: Boolean,
)
