package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val profitDetailsLogger = Logger("BookCarProfitDetails")

// Page-wide text style without the extra font padding.
private val ProfitDetailsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

@Composable
internal fun BookCarProfitDetailsProfitDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keeps the latest onBack without recomposing around a new lambda.
    val onBackState = rememberUpdatedState(onBack)
    val route = remember(params) { params.toProfitDetailsRouteState() }
    val scope = rememberCoroutineScope()
    // Keyed on the route, so new params reset the page state.
    var pageState by remember(route) { mutableStateOf(ProfitDetailsUiState(route)) }
    var pageVisitId by remember { mutableIntStateOf(0) }

    // Reruns only when the route changes. The three loads run one after another.
    LaunchedEffect(route) {
        profitDetailsLogger.warn(
            "[ProfitDetailsTrace] page.start " +
                "params=${params.traceMapSummary()} route=${route.traceSummary()}"
        )
        val book = route.book
        // Falls back to hiding the overview when the check fails.
        val overviewAuth = runCatching {
            withContext(Dispatchers.IO) { loadOverviewAuth(book) }
        }.onFailure {
            profitDetailsLogger.error("[ProfitDetails] loadOverviewAuth failed", it.message)
        }.getOrDefault(false)
        val (bill, members) = runCatching {
            withContext(Dispatchers.IO) { runPageInit(book, route) }
        }.onFailure {
            profitDetailsLogger.error("[ProfitDetails] initMembers failed", it.message)
        }.getOrDefault(route.bill to emptyList())
        // A failed lookup leaves the id at 0 without logging.
        pageVisitId = runCatching {
            withContext(Dispatchers.IO) { nextPageVisitId() }
        }.getOrDefault(0)
        // Arguments are positional (route, overview flag, member list), so their order must follow
        // the constructor.
        pageState = pageState.copy(
            pageState.route.copy(bill = bill, book = book),
            overviewAuth,
            members,
        )
    }
    DisposableEffect(Unit) {
        onDispose {
            // Reads the visit id when the page leaves, so the IO call ends the visit that the last
            // load recorded.
            val visitId = pageVisitId
            scope.launch { withContext(Dispatchers.IO) { endPageVisit(visitId) } }
        }
    }

    // Members without any cost or sale items are left out, keeping their original index.
    val displayMembers = pageState.list.mapIndexed { index, item -> index to item }.filter { (_, item) ->
        !(item.cost.items.isEmpty() && item.sale.items.isEmpty())
    }

    ProvideTextStyle(ProfitDetailsCompactTextStyle) {
        ProfitDetailsPageContent(displayMembers, pageState, onBackState.value)
    }
}
