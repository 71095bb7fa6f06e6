package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉取投资款流水详情并进入投资款编辑页。 */
private suspend fun openInvestEdit(
    item: InvestmentListItem,
    book: InvestmentBook,
    account: InvestmentAccount,
    logger: Logger,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    Uni.showLoading("加载中...")
    try {
        val map = withContext(Dispatchers.IO) {
            httpManager.post(
                "v3/stat/account/invest/detail",
                mapOf("billId" to item.billId)
            )
        }
        // Loading is hidden before the result check, so the toast or the next page is not covered
        // by it. If the request throws, this line is skipped and the catch block hides it instead.
        Uni.hideLoading()
        if (responseCode(map) == 200) {
            onNavigate(
                "pages/book/statistics/investment/create/create",
                mapOf(
                    "title" to "修改投资款",
                    "book" to book.toRouteMap(),
                    "bill" to map["data"],
                    "account" to account.toRouteMap()
                )
            )
        } else {
            Uni.showToast(responseMsg(map, "获取详情失败"))
        }
    } catch (e: Exception) {
        logger.error("[InvestmentFlow] open invest detail failed", e.message ?: e)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** 进入普通账单流水编辑页，退款流水改用 refundId 对应的账单详情。 */
private suspend fun openDailyEdit(
    item: InvestmentListItem,
    logger: Logger,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    Uni.showLoading("加载中...")
    try {
        var map = withContext(Dispatchers.IO) {
            httpManager.post(
                "daily/get/details",
                mapOf("billId" to item.billId)
            )
        }
        if (responseCode(map) == 200) {
            val data = asMap(map["data"])
            val refundId = asLong(data?.get("refundId"))
            val refund = asLong(data?.get("refund"))
            // A refund record is edited through the bill it refunds. If that second request fails,
            // its non-200 code leads to the failure toast below.
            if (refund == 1L && refundId > 0L) {
                map = withContext(Dispatchers.IO) {
                    httpManager.post(
                        "daily/get/details",
                        mapOf("billId" to refundId)
                    )
                }
            }
        }
        // Loading stays visible until both the first and the optional refund request have
        // finished.
        Uni.hideLoading()
        if (responseCode(map) == 200) {
            onNavigate(
                "pages/book/daily/create/create",
                mapOf(
                    "title" to "修改账单",
                    "bill" to map["data"],
                    "goHome" to false
                )
            )
        } else {
            Uni.showToast(responseMsg(map, "获取详情失败"))
        }
    } catch (e: Exception) {
        logger.error("[InvestmentFlow] open daily detail failed", e.message ?: e)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** 流水的分页 key：有 id 时用 id，否则拼接账单各字段。 */
private fun InvestmentListItem.investmentPagingKey(): String =
    if (id > 0L) "id:$id" else "bill:$billId|type:$itemType|time:$updateTime|name:$itemName|money:$itemMoneyStr"

/** 本地应用单条核对结果，并按当前筛选移除不再匹配的流水。 */
private fun applySingleCheckedResult(
    source: List<InvestmentListItem>,
    itemId: Long,
    checkedValue: Boolean,
    checkedFilter: String
): List<InvestmentListItem> {
    // Only items with a matching id change. A matched item is dropped when its new checked state
    // no longer fits the current filter, and otherwise it is copied with the new state.
    return source.mapNotNull { item ->
        if (item.id != itemId) {
            item
        } else if (checkedFilter == "只显示未核对流水" && checkedValue) {
            null
        } else if (checkedFilter == "只显示已核对流水" && !checkedValue) {
            null
        } else {
            item.copy(checked = checkedValue)
        }
    }
}

/** 本地把所有流水标为已核对；只显示未核对流水时返回空列表。 */
fun applyCheckAllLocally(
    source: List<InvestmentListItem>,
    checkedFilter: String
): List<InvestmentListItem> {
    // Once everything is checked, nothing can match the unchecked-only filter.
    if (checkedFilter == "只显示未核对流水") {
        return emptyList()
    }
    return source.map { it.copy(checked = true) }
}

/** 当前月份的月末日期。 */
private fun currentMonthEnd(): String =
    LocalDate.now().let { it.withDayOfMonth(it.lengthOfMonth()).format(DateFormatter) }

/** 截止日期上一个月的月初日期，无法解析时以今天为准。 */
private fun previousMonthStart(endDate: String): String {
    val end = parseDateOrNull(endDate) ?: LocalDate.now()
    // minusMonths clamps the day before it is reset, so an end of 31 March gives 1 February
    // without overflowing.
    return end.minusMonths(1).withDayOfMonth(1).format(DateFormatter)
}

/** 起始日期不晚于截止日期；任一日期无法解析时视为满足。 */
private fun isDateNotAfter(startDate: String, endDate: String): Boolean {
    // Unparseable input passes, so this check never blocks on a bad date string.
    val start = parseDateOrNull(startDate) ?: return true
    val end = parseDateOrNull(endDate) ?: return true
    return !start.isAfter(end)
}

/** 把日期归一到所在月份的首日，无法解析时以今天为准。 */
private fun monthStartDate(date: String): String {
    val parsed = parseDateOrNull(date) ?: LocalDate.now()
    return parsed.withDayOfMonth(1).format(DateFormatter)
}

/** 同 monthStartDate，但返回月末日期。 */
private fun monthEndDate(date: String): String {
    val parsed = parseDateOrNull(date) ?: LocalDate.now()
    // lengthOfMonth follows leap years, so February ends on the 28th or 29th.
    return parsed.withDayOfMonth(parsed.lengthOfMonth()).format(DateFormatter)
}
