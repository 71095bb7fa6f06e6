package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val PAGE_SIZE = 10
private const val MAINTAIN_RECORD_DETAILS_ROUTE = "pages/discover/car_maintain_record/details/details"
private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"
private const val RETRY_DELAY_MS = 500L
private const val MAX_RETRY_COUNT = 20
private val logger = Logger("DiscoverReportRecordsMaintainRecord")

/**
 * Empties all of MaintainRecordReturnCache at once.
 */
fun clearMaintainRecordReturnCache() {
    MaintainRecordReturnCache.clear()
}

@Composable
fun MaintainRecord(
    bookId: Long = 0L,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintainRecord(bookId, showBattery, onNavigate)
}

// Overload for callers that hold the book id as an Int.
@Composable
fun MaintainRecord(
    bookId: Int,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Int to Long widening never loses a value, so this overload hands ReportRecordsMaintainRecord
    // the same id a Long caller would.
    ReportRecordsMaintainRecord(bookId.toLong(), showBattery, onNavigate)
}

/**
 * Same parameters, defaults and delegation as the Long MaintainRecord overload, so either name
 * renders identically.
 */
@Composable
fun MaintainRecordComp(
    bookId: Long = 0L,
    showBattery: Boolean = true,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    ReportRecordsMaintainRecord(bookId, showBattery, onNavigate)
}
