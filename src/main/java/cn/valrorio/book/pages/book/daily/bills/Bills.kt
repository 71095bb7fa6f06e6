package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale

private const val PAGE_SIZE = 20
private const val DATE_TYPE_CREATE = "创建日期"
private const val DEFAULT_PAGE_TYPE = "今日"
private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"
private val dailyBillsLogger = Logger("DailyBillsPage")
/**
 * SimpleDateFormat is not thread-safe, so this shared formatter must be used from one thread at a
 * time, such as the main thread.
 */
private val dailyBillCreateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

// Entry point that opens the cashbook daily bills page with the default modifier.
@Composable
fun BookDailyBillsBillsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    CashbookDailyBillsPage(params, onBack = onBack, onNavigate = onNavigate)
}
