package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.collections.listOf

/**
 * Builds a per-ledger, per-asset key, so callbacks from the account editor for one asset never
 * reach the details page of another. Example: ledger 3, asset 17 gives "details_account_3_17".
 */
private fun detailsAccountCallbackKey(ledgerId: Long, assetId: Long): String =
    "details_account_${ledgerId}_${assetId}"

@Composable
fun BookStatisticsInvestmentDetailsDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // All three page entry points delegate to the same content, so a change there affects every
    // route that opens investment details.
    InvestmentDetailsContent(params, onBack, onNavigate)
}

@Composable
fun CashbookStatisticsInvestmentDetailsDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentDetailsContent(params, onBack, onNavigate)
}

@Composable
fun CashbookStatisticsInvestmentDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentDetailsContent(params, onBack, onNavigate)
}

private const val INVEST_DATA_API = "v3/stat/account/invest/data"
private const val SYNC_API = "v3/bill/account/invest/sync"
private const val SYNC_STATUS_API = "v3/bill/account/invest/sync/status"
private const val DELETE_ACCOUNT_API = "customItem/delete/item"

private const val INVEST_CREATE_ROUTE = "pages/book/statistics/investment/create/create"
private const val INVEST_RECORD_ROUTE = "pages/book/statistics/investment/record/record"
private const val ACCOUNT_EDITOR_ROUTE = "pages/book/common/paytype_selector/add/add"

/**
 * Ratio segments take these colors in order; keep at least one entry so color picking has
 * something to choose from.
 */
private val RatioColors = listOf(
    Color(0xFF1890FF),
    Color(0xFFFACC14),
    Color(0xFF13C2C2),
    Color(0xFFF04864),
    Color(0xFF2FC25B),
)
/**
 * Curve for the pie chart animation, fast at the start and easing out at the end.
 */
private val PieChartEasing = CubicBezierEasing(0.215f, 0.610f, 0.355f, 1.000f)
