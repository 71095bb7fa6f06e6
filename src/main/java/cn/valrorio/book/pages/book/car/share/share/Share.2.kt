package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val ROUTE_CREATE_CAR = "pages/book/car/create/create"
// ---------------------------------------------------------------------------
// 分享页面
// ---------------------------------------------------------------------------

@Composable
fun Share(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    PagesTemplateCashbookCarShareShareSharePageBuilder(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

// API endpoints
private const val API_SHARE_STORE_BILL = "stores/share/book/bill?"
/**
 * Paths ending in "?" take their query parameters appended straight after, so callers must not add
 * another "?". The syncStatus paths have none.
 */
private const val API_SHARE_BOOK_BILL = "bill/share/staff?"
private const val API_MODIFY_SYNC_STATUS = "stores/modify/syncStatus"
private const val API_SYNC_STATUS = "stores/get/syncStatus2"
private const val API_EXIT_BILL = "bill/exit?"
private const val API_REIN_BILL = "bill/rein?"
private const val API_TO_ASSESS = "bill/toAssess?"
private const val API_CHECK_VIN = "bill/check/vin/v2"

private val shareLogger = Logger("SharePage")

@Composable
fun BookCarShareShareSharePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Same builder and arguments as Share, so both entry points always render and behave
    // identically; change behaviour in the builder, not here.
    PagesTemplateCashbookCarShareShareSharePageBuilder(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
