package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val MAINTAIN_DETAILS_ROUTE = "pages/discover/car_maintain/details/details"

/**
 * With a 500 ms delay, twenty retries wait about ten seconds in total.
 */
private const val MAX_RETRY_COUNT = 20

private const val PAGE_SIZE = 10

private const val RETRY_DELAY_MS = 500L

private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"

private val logger = Logger("DiscoverReportRecordsMaintain")

fun clearMaintainReturnCache() {
    MaintainReturnCache.clear()
}

@Composable
fun Maintain(
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintain(bookId = bookId, onNavigate = onNavigate)
}

@Composable
fun Maintain(
    bookId: Int,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Widens the Int id to Long without loss, so both overloads render the same
    // ReportRecordsMaintain.
    ReportRecordsMaintain(bookId = bookId.toLong(), onNavigate = onNavigate)
}
