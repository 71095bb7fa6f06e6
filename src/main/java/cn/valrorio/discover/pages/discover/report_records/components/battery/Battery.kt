package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val PAGE_SIZE = 10

private const val MAX_RETRY_COUNT = 20
private const val RETRY_DELAY_MS = 500L
private val logger = Logger("DiscoverReportRecordsBattery")
private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"
private const val BATTERY_DETAILS_ROUTE = "pages/discover/battery_report/details/details"

/**
 * 清除电量报告记录返回缓存
 */
fun clearBatteryReturnCache() {
    BatteryReturnCache.clear()
}

/**
 * 电量报告记录列表组件
 *
 * @param bookId 设备ID
 * @param onNavigate 页面跳转回调（路由, 参数）
 */
@Composable
fun Battery(
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // With no arguments, only this overload applies: bookId becomes 0 and navigation requests are
    // silently ignored.
    ReportRecordsBattery(
        bookId = bookId,
        onNavigate = onNavigate
    )
}

/**
 * 电量报告记录列表组件 - Int 类型重载
 */
@Composable
fun Battery(
    bookId: Int,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Int widens to Long without loss, so both overloads show the same list.
    ReportRecordsBattery(
        bookId = bookId.toLong(),
        onNavigate = onNavigate
    )
}
