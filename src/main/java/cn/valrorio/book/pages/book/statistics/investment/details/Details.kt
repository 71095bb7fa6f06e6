/*
 * Renders and drives an investment details page for one account of a book: three public
 * composables all forward to InvestmentDetailsContent, which turns route params into a book and an
 * account. A LaunchedEffect runs a fixed sequence of requests and then calls loadAllDataSafely,
 * which posts to two endpoints and pushes the results into shared MutableState holders through
 * callbacks. rebuildStatistics derives the total and the colored ratio rows from the member list,
 * and InvestmentDetailsScaffold renders the balance row, the animated pie chart with leader-line
 * labels, the flow row and the member list. The helpers at the end coerce loosely typed JSON or
 * map values into Kotlin types with defaults.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlin.collections.listOf
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import org.json.JSONArray

/**
 * Builds the sticky event key for one book and account; ledger 12 with asset 5 gives
 * "details_account_12_5". It is called with the book id after the bookId fallback has been
 * applied, so the key matches the book that is actually loaded.
 */
internal fun detailsAccountCallbackKey(ledgerId: Long, assetId: Long): String =
    "details_account_${ledgerId}_${assetId}"

/**
 * One of three public entry points with the same signature. Each forwards its arguments unchanged,
 * so the page looks and behaves the same under every route name.
 */
@Composable
fun BookStatisticsInvestmentDetailsDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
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
 * Slice palette. rebuildStatistics hands the colors out in order and wraps around, so a sixth
 * positive member gets the first color again. The empty pie also uses the first color.
 */
private val RatioColors = listOf(
    Color(0xFF1890FF),
    Color(0xFFFACC14),
    Color(0xFF13C2C2),
    Color(0xFFF04864),
    Color(0xFF2FC25B),
)
/**
 * Easing for the 700 ms sweep of the pie chart, shared by the empty and the filled chart.
 */
private val PieChartEasing = CubicBezierEasing(0.215f, 0.610f, 0.355f, 1.000f)

private const val TAG = "InvestmentDetails"

/**
 * 投资详情页内容
 */
@Composable
private fun InvestmentDetailsContent(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    val logger = remember { Logger(TAG) }
    val scope = rememberCoroutineScope()
    // Recomputed only when a different params instance arrives, which is also the key of the
    // LaunchedEffect below.
    val routeState = remember(params) { params.toDetailsRouteState() }
    // Lets click lambdas that were created earlier always call the latest onNavigate passed by the
    // caller.
    val onNavigateState = rememberUpdatedState(onNavigate)
    // Starts at 0 and is only set after the visit request in the effect below has finished or
    // failed.
    val pageVisitId = remember { mutableIntStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    val hasInitialLoaded = remember { mutableStateOf(false) }
    // Seeded once here and read again on every run of the effect, so each new params value picks
    // up the current auth flag.
    val hasOverviewAuth = remember { mutableStateOf(bookService.overviewAuth()) }
    val currentBook = remember { mutableStateOf(routeState.book) }
    val currentAccount = remember { mutableStateOf(routeState.account) }
    val userList = remember { mutableStateOf(emptyList<InvestmentUserStat>()) }
    val ratioRows = remember { mutableStateOf(emptyList<InvestmentRatioRow>()) }
    val allMoney = remember { mutableStateOf(0.0) }
    val showInvestFlow = remember { mutableStateOf(false) }
    val accountUpdateSubscription = remember { mutableStateOf("") }
    // Passed to the DisposableEffect as a State object; that effect is keyed on Unit and set up
    // once, so it can only see the visit id set later by the LaunchedEffect through this wrapper.
    val currentPageVisitId = rememberUpdatedState(pageVisitId.value)

    // Restarts whenever params change. The order matters: reset book and account, fill in the book
    // id, take both sticky payloads, refresh auth, run the two IO requests, load with the global
    // loading indicator, mark the first load as done, and only then apply a pending payload on top
    // of the fresh data.
    LaunchedEffect(params) {
        currentBook.value = routeState.book
        currentAccount.value = routeState.account
        // A route without a positive book id falls back to the current book of bookService;
        // loadAllDataSafely returns without doing anything for ids of 0 or below.
        if (currentBook.value.bookId <= 0L) {
            currentBook.value = currentBook.value.copy(bookId = bookService.bookId)
        }
        // Built after the bookId fallback, so a route that gave no book id still produces the key
        // with the real id.
        val callbackAccount = EventUtil.consumeSticky(
            detailsAccountCallbackKey(currentBook.value.bookId, currentAccount.value.id)
        )
        val pendingAllAccount = EventUtil.consumeSticky(
            "details-account-all"
        )
        hasOverviewAuth.value = bookService.overviewAuth()
        withContext(Dispatchers.IO) {
            ReportInvestmentSettingsView()()
        }
        // A failing visit request leaves the id at 0 instead of ending the effect before the data
        // load.
        val loadedVisitId = runCatching {
            withContext(Dispatchers.IO) { VisitPageRequest()() }
        }.getOrDefault(0)
        pageVisitId.value = loadedVisitId
        // The final true argument shows the global Uni loading indicator for this first load only;
        // later reloads pass false.
        loadAllDataSafely(
            logger,
            currentBook.value,
            currentAccount.value,
            makeRatioUpdater(allMoney, ratioRows),
            { list ->
                userList.value = list
            },
            { exists ->
                showInvestFlow.value = exists
            },
            { loading ->
                isLoading.value = loading
            },
            true,
        )
        // loadAllDataSafely catches its own exceptions, so this flag is set even when the load
        // fails, and the "加载中..." placeholder then makes way for the empty block.
        hasInitialLoaded.value = true
        // The pending all-accounts payload is used only while the overall account (id 0) is shown,
        // and it wins over the per-account payload; a non-null per-account payload is used
        // otherwise.
        if (currentAccount.value.id == 0L && pendingAllAccount != null) {
            handleAllAccountUpdated(
                scope,
                currentAccount,
                logger,
                currentBook,
                allMoney,
                ratioRows,
                userList,
                showInvestFlow,
                isLoading,
                pendingAllAccount,
            )
        } else if (callbackAccount != null) {
            updateAccountFromPayload(
                scope,
                logger,
                currentBook,
                currentAccount,
                allMoney,
                ratioRows,
                userList,
                showInvestFlow,
                isLoading,
                callbackAccount,
            )
        }
    }

    // Keyed on Unit, so the setup runs once while the page stays composed, and it receives the
    // subscription holder that onBack later clears.
    DisposableEffect(Unit) {
        accountDisposableEffect(scope, currentAccount, logger, currentBook, allMoney, ratioRows, userList, showInvestFlow, isLoading, accountUpdateSubscription, currentPageVisitId)
    }

    InvestmentDetailsScaffold(
        title = currentTitle(currentAccount),
        account = currentAccount.value,
        firstLoadDone = hasInitialLoaded.value,
        loading = isLoading.value,
        detailList = userList.value,
        ratioRows = ratioRows.value,
        allMoney = allMoney.value,
        showInvestFlow = showInvestFlow.value,
        accountBalanceColor = when {
            // Balance color: below zero uses the green resource, exactly 0.0 uses grey, and
            // everything else uses red. NaN fails both tests and ends up red.
            currentAccount.value.balance < 0 -> colorResource(R.color.color_279F45)
            currentAccount.value.balance == 0.0 -> colorResource(R.color.color_A9A9A9)
            else -> colorResource(R.color.color_C40000)
        },
        onBack = {
            unregisterAccountUpdateCallback(accountUpdateSubscription)
            onBack()
        },
        onDeleteAccount = {
            confirmDeleteAccount(
                hasOverviewAuth,
                currentAccount,
                scope,
                onBack,
                logger,
                currentBook,
            )
        },
        onAccountClick = {
            openAccountEditor(
                hasOverviewAuth,
                accountUpdateSubscription,
                currentBook,
                currentAccount,
                scope,
                logger,
                allMoney,
                ratioRows,
                userList,
                showInvestFlow,
                isLoading,
                onNavigateState,
            )
        },
        onOpenRecordAll = {
            openRecordAll(
                onNavigateState,
                currentBook,
                currentAccount,
            )
        },
        onOpenRecordByUser = { item ->
            openRecordByUser(
                onNavigateState,
                currentBook,
                currentAccount,
                item,
            )
        },
        onSync = {
            confirmSync(
                hasOverviewAuth,
                currentAccount,
                allMoney,
                scope,
                onBack,
                logger,
                currentBook,
            )
        },
        onAddInvest = {
            openCreatePage(
                hasOverviewAuth,
                onNavigateState,
                currentBook,
                currentAccount,
            )
        },
    )
}

/**
 * Small read and write wrappers for the MutableState holders, so the non-composable helpers in
 * this file can work on the same state objects that InvestmentDetailsContent owns.
 */
private fun readIntState(state: MutableIntState): Int = state.value
private fun readAuthFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOverviewFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setOverviewFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOverviewAuth(state: MutableState<Boolean>): Boolean = state.value
private fun setAuthFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readBook(state: MutableState<DetailsInvestmentBook>): DetailsInvestmentBook = state.value
internal fun readAccount(state: MutableState<DetailsInvestmentAccount>): DetailsInvestmentAccount = state.value
private fun readDetailList(state: MutableState<List<InvestmentUserStat>>): List<InvestmentUserStat> = state.value
private fun readRatioRows(state: MutableState<List<InvestmentRatioRow>>): List<InvestmentRatioRow> = state.value
internal fun readAllMoney(state: MutableState<Double>): Double = state.value
private fun setAllMoney(state: MutableState<Double>, value: Double) { state.value = value }
private fun readShowInvestFlow(state: MutableState<Boolean>): Boolean = state.value
fun setShowInvestFlow(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readEventName(state: MutableState<String>): String = state.value
private fun setEventName(state: MutableState<String>, value: String) { state.value = value }
internal fun setAccount(state: MutableState<DetailsInvestmentAccount>, value: DetailsInvestmentAccount) { state.value = value }
internal fun setDetailList(state: MutableState<List<InvestmentUserStat>>, value: List<InvestmentUserStat>) { state.value = value }
private fun setRatioRows(state: MutableState<List<InvestmentRatioRow>>, value: List<InvestmentRatioRow>) { state.value = value }

/**
 * The overall account (id 0) gets a fixed title. Any other account gets its trimmed name followed
 * by "账户", so " 股票 " becomes "股票账户" and a blank name becomes "账户账户".
 */
private fun currentTitle(state: MutableState<DetailsInvestmentAccount>): String {
    val account = readAccount(state)
    return if (account.id == 0L) "总账户设置" else "${account.name.trim().ifBlank { "账户" }}账户"
}

/**
 * Same text as formatAmount, for example 1234.5 gives "1,234.5".
 */
internal fun Double.amountText(): String = formatAmount()

/**
 * Guard used before editing actions: returns true when the overview flag allows it, and otherwise
 * shows the toast and returns false so the caller stops.
 */
internal fun checkOverviewAuth(isOverviewState: MutableState<Boolean>): Boolean {
    if (readOverviewAuth(isOverviewState)) return true
    Uni.showToast("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
    return false
}

/**
 * Unregisters only when a name is stored and then clears it, so calling this twice does nothing
 * the second time.
 */
internal fun unregisterAccountUpdateCallback(eventNameState: MutableState<String>) {
    if (readEventName(eventNameState).isNotBlank()) {
        EventUtil.off(readEventName(eventNameState))
        setEventName(eventNameState, "")
    }
}

internal fun emitEvent(name: String, data: Map<String, Any?>) {
    EventUtil.fire(name, data)
}

/**
 * Fires the same data under two event names, "investment-reload" first and then
 * "investment-account".
 */
internal fun emitReloadEvents(data: Map<String, Any?>) {
    emitEvent("investment-reload", data)
    emitEvent("investment-account", data)
}

/**
 * allMoney is the sum over all members, negatives included, while percentages use only the
 * positive sum. With 300, 100 and -50, allMoney is 350, positiveMoney is 400, and the rows are
 * 75.00% and 25.00%; the -50 member gets no slice.
 */
private fun rebuildStatistics(
    allMoneyState: MutableState<Double>,
    ratioRowsState: MutableState<List<InvestmentRatioRow>>,
    detailList: List<InvestmentUserStat>
) {
    val allMoney = detailList.sumOf { it.money }
    val positiveMoney = detailList.sumOf { stat -> if (stat.money > 0.0) stat.money else 0.0 }
    setAllMoney(allMoneyState, allMoney)
    // An empty list, or one where no amount is above zero, clears the ratio rows so the pie shows
    // its empty state. The total is still set, for example to -50.
    if (positiveMoney <= 0.0) {
        setRatioRows(ratioRowsState, emptyList())
        return
    }
    // Colors are handed out only to members with a positive amount
    var index = 0
    val rows = detailList.mapNotNull { stat ->
        if (stat.money <= 0.0) return@mapNotNull null
        val ratioRaw = stat.money / positiveMoney
        // Truncates to two decimals rather than rounding: a ratio of 1/3 gives 3333.33, then 3333,
        // then 33.33. Shown percentages can therefore add up to a little less than 100.
        val percent = (ratioRaw * 10000).toLong() / 100.0
        // index counts only the rows that are emitted, so positive members get consecutive palette
        // colors even when a non-positive member sits between them.
        val color = RatioColors[index % RatioColors.size]
        index++
        InvestmentRatioRow(
            stat.name.ifBlank { "未命名成员" },
            stat.money,
            stat.money.formatAmount(),
            percent,
            String.format(Locale.US, "%.2f%%", percent),
            color
        )
    }
    setRatioRows(ratioRowsState, rows)
}

/**
 * Applies an account-update payload. Data that is not a map only triggers a reload. Otherwise the
 * matching account, if one is found, replaces the current account and the reload events are fired.
 * In every case the data is reloaded without the global loading indicator.
 */
internal fun updateAccountFromPayload(
    scope: CoroutineScope,
    logger: Logger,
    bookState: MutableState<DetailsInvestmentBook>,
    accountState: MutableState<DetailsInvestmentAccount>,
    allMoneyState: MutableState<Double>,
    ratioRowsState: MutableState<List<InvestmentRatioRow>>,
    detailListState: MutableState<List<InvestmentUserStat>>,
    showInvestFlowState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    payload: Any?
) {
    // asMap accepts a Map, a JSONObject or JSON object text, so payloads sent as strings work as
    // well.
    val data = payload.asMap()
    if (data == null) {
        scope.launch {
            loadAllDataSafely(
                logger,
                readBook(bookState),
                readAccount(accountState),
                makeRatioUpdater(allMoneyState, ratioRowsState),
                { items -> setDetailList(detailListState, items) },
                { show -> setShowInvestFlow(showInvestFlowState, show) },
                { loading -> setLoading(isLoadingState, loading) },
                false
            )
        }
        return
    }
    // Takes the first payload account matching the current one; the overall account (id 0) matches ids <= 0
    val responseData = data["data"].asMap()
    // Searches data.items first; when there is no "data" map or no item matches, the payload
    // itself is read as an account. While viewing id 0, an item with id -1 matches, because the
    // editor receives the overall account as -1.
    val payloadAccount = responseData?.let { root -> root["items"].asRecordList().firstNotNullOfOrNull { item -> item.toDetailsInvestmentAccount().takeIf { it.id == readAccount(accountState).id || (readAccount(accountState).id == 0L && it.id <= 0L) } } } ?: data.toDetailsInvestmentAccount().takeIf { it.id == readAccount(accountState).id || (readAccount(accountState).id == 0L && it.id <= 0L) }
    if (payloadAccount != null) {
        setAccount(accountState, payloadAccount)
        // Only the four listed fields go out with both events; the current account state has
        // already been replaced at this point.
        emitReloadEvents(mapOf("itemName" to payloadAccount.itemName, "id" to payloadAccount.id, "balance" to payloadAccount.balance, "balanceStr" to payloadAccount.balanceStr))
    }
    // The reload runs even when no account matched, so the member list and statistics are
    // refreshed anyway.
    scope.launch {
        loadAllDataSafely(
            logger,
            readBook(bookState),
            readAccount(accountState),
            makeRatioUpdater(allMoneyState, ratioRowsState),
            { items -> setDetailList(detailListState, items) },
            { show -> setShowInvestFlow(showInvestFlowState, show) },
            { loading -> setLoading(isLoadingState, loading) },
            false
        )
    }
}

/**
 * Wraps rebuildStatistics as the onStatistics callback, binding it to the two state holders so the
 * loader does not need to know about them.
 */
internal fun makeRatioUpdater(
    allMoneyState: MutableState<Double>,
    ratioRowsState: MutableState<List<InvestmentRatioRow>>
): (List<InvestmentUserStat>) -> Unit =
    { list -> rebuildStatistics(allMoneyState, ratioRowsState, list) }

// Lays out the investment details page: a top bar, a scrolling body and a bottom action bar.
@Composable
private fun InvestmentDetailsScaffold(
    title: String,
    account: DetailsInvestmentAccount,
    firstLoadDone: Boolean,
    loading: Boolean,
    detailList: List<InvestmentUserStat>,
    ratioRows: List<InvestmentRatioRow>,
    allMoney: Double,
    showInvestFlow: Boolean,
    accountBalanceColor: Color,
    onBack: () -> Unit,
    onDeleteAccount: () -> Unit,
    onAccountClick: () -> Unit,
    onOpenRecordAll: () -> Unit,
    onOpenRecordByUser: (InvestmentUserStat) -> Unit,
    onSync: () -> Unit,
    onAddInvest: () -> Unit
) {
    // Colors are resolved once per composition and shared by the nav bar, body and bottom bar
    // below.
    val bgcolor = colorResource(id = R.color.color_F0F0F0)
    val whitecolor = colorResource(id = R.color.color_FFFFFF)
    val red = colorResource(id = R.color.color_C40000)
    val linecolor = colorResource(id = R.color.color_DCDCDC)
    val scrollState = rememberScrollState()
    val titlebar = "删除"
    // The delete text appears only for ids above 0; the overall account (0) and negative ids pass
    // an empty string.
    val titlebar2 = if (account.id > 0) titlebar else ""

    Column(
        modifier = Modifier.fillMaxSize().background(bgcolor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = title,
            rightText = titlebar2,
            rightTextColor = red,
            onBackClick = onBack,
            onRightClick = onDeleteAccount
        )

        // weight(1f) gives the scrolling body all height between the nav bar and the bottom bar,
        // so the bottom bar stays fixed.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().background(bgcolor).verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            InvestmentBalanceRow(
                account = account,
                amountColor = accountBalanceColor,
                onClick = onAccountClick
            )

            Spacer(modifier = Modifier.fillMaxWidth().height(5.dp).background(bgcolor))

            InvestmentStatisticsCard(
                allMoney,
                ratioRows
            )

            if (showInvestFlow) {
                InvestmentFlowRow(
                    onOpenRecord = onOpenRecordAll,
                    onSync = onSync
                )
            }

            // The placeholder covers both the time before the first load and every later reload,
            // so the list is hidden during each refresh; only after that is an empty list told
            // apart from a filled one.
            if (!firstLoadDone || loading) {
                InvestmentEmptyBlock("加载中...")
            } else if (detailList.isEmpty()) {
                InvestmentEmptyBlock("暂无投资款记录")
            } else {
                InvestmentUserList(
                    rows = detailList,
                    onOpenRecordByUser = onOpenRecordByUser
                )
            }
            Spacer(modifier = Modifier.fillMaxWidth().height(120.dp).background(bgcolor))
        }

        // navigationBarsPadding comes before height, so the 74dp bar sits above the system
        // navigation inset instead of being squeezed by it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(whitecolor)
                .border(0.5.dp, linecolor)
                .navigationBarsPadding()
                .height(74.dp)
                .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before background and clickable, so both the red fill and the touch
            // ripple follow the 42dp pill shape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(42.dp))
                    .background(red)
                    .clickable(onClick = onAddInvest),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.add_member),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp).size(14.dp)
                )
                Text(
                    text = "记一笔 投资款",
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(17f).sp
                )
            }
        }
    }
}

/**
 * Tapping anywhere in the row calls onClick. The label changes for the overall account (id 0).
 */
@Composable
private fun InvestmentBalanceRow(account: DetailsInvestmentAccount, amountColor: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (account.id == 0L) "总余额设置" else "余额设置",
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.weight(1f))
        Text(
            "余额",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            modifier = Modifier.padding(end = 6.dp)
        )
        // Prefers the server balanceStr. When it is blank, balance 1234.5 is shown as "1,234.5元".
        Text(
            "${if (account.balanceStr.isNotBlank()) account.balanceStr else account.balance.formatAmount()}元",
            color = amountColor,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Icon("\uEAC3", 13f, colorResource(R.color.color_A9A9A9))
    }
}

@Composable
private fun InvestmentStatisticsCard(allMoney: Double, ratioRows: List<InvestmentRatioRow>) {
    Column(
        Modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 12.dp, bottom = 8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "投资款",
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.weight(1f))
            Text(
                "总计 ${allMoney.formatAmount()}元",
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The chart gets a fixed 275dp box with 10dp top padding; the draw functions scale the pie
        // from this size.
        InvestmentPieChart(ratioRows, Modifier.fillMaxWidth().height(275.dp).padding(top = 10.dp))
    }
}

/**
 * Uses the empty layout when rows is empty and the sliced layout with legend and leader-line
 * labels otherwise. Both share one animated sweep value that runs from 0 to 1.
 */
@Composable
private fun InvestmentPieChart(
    rows: List<InvestmentRatioRow>,
    modifier: Modifier = Modifier
) {
    val emptyColor = RatioColors.first()
    val backgroundColor = colorResource(id = R.color.color_606060)
    // Keyed on rows, so a new rows list gets a fresh false flag, and the LaunchedEffect below sets
    // it to true again.
    var animationStarted by remember(rows) { mutableStateOf(false) }
    val targetRatio = if (animationStarted) 1f else 0f
    // On first composition the value starts at 0 and animates to 1 over 700 ms once the effect
    // flips the target. The draw code uses it as the share of the full circle to show.
    val animatedRatio = animateFloatAsState(
        targetValue = targetRatio,
        animationSpec = tween(
            durationMillis = 700,
            easing = PieChartEasing
        ),
        label = "investmentPieChart"
    )
    LaunchedEffect(rows) {
        animationStarted = true
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // With no positive members, a full first-palette disc is drawn, with a legend dot at the
        // top and a label at the bottom right, both showing "暂无投资占比".
        if (rows.isEmpty()) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawEmptyPie(emptyColor, animatedRatio.value)
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(emptyColor)
                )
                Text(
                    text = "暂无投资占比",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(11.0f).sp
                )
            }
            Text(
                text = "暂无投资占比",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 9.dp),
                color = emptyColor,
                fontSize = getDisplayService().getFontSize(13.0f).sp
            )
        } else {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawPieSlices(rows, animatedRatio.value, backgroundColor)
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The legend shows at most the first three rows, each name clipped to 50dp with an
                // ellipsis; every slice still gets its own leader-line label on the canvas.
                rows.take(3).forEach { row ->
                    Row(
                        modifier = Modifier.padding(horizontal = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(row.color)
                        )
                        Text(
                            text = row.name,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .width(50.dp),
                            color = colorResource(id = R.color.color_606060),
                            fontSize = getDisplayService().getFontSize(10.0f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

// Single-colour pie with one leader line running from the bottom of the pie to the right edge.
private fun DrawScope.drawEmptyPie(
    color: Color,
    sweep: Float,
) {
    // Geometry shared with drawPieSlices: the diameter is 68% of the shorter side and the centre
    // sits 58% down. A 400x275 px canvas gives a diameter of 187, a radius of 93.5 and a centre of
    // (200, 159.5).
    val pieDiameter = min(size.width, size.height) * 0.68f
    val radius = pieDiameter / 2f
    val centerX = size.width / 2f
    val centerY = size.height * 0.58f
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = 360f * sweep,
        useCenter = true,
        topLeft = Offset(centerX - radius, centerY - radius),
        size = Size(pieDiameter, pieDiameter)
    )
    // The elbow is 10dp below the bottom of the disc but never lower than 6dp above the canvas
    // edge. The line alpha equals the sweep, so the leader fades in as the arc grows.
    val anchor = Offset(centerX, centerY + radius)
    val elbow = Offset(anchor.x, (anchor.y + 10.dp.toPx()).coerceAtMost(size.height - 6.dp.toPx()))
    val lineEnd = Offset(size.width, elbow.y)
    val lineColor = color.copy(alpha = sweep)
    drawCircle(
        color = lineColor,
        radius = 2.dp.toPx(),
        center = anchor
    )
    drawLine(
        color = lineColor,
        start = anchor,
        end = elbow,
        strokeWidth = 1.dp.toPx()
    )
    drawLine(
        color = lineColor,
        start = elbow,
        end = lineEnd,
        strokeWidth = 1.dp.toPx()
    )
}

/**
 * Draws the slices clockwise from 12 o'clock, cut to the animated sweep, and then, once the sweep
 * passes 0.55, leader lines and text labels spread out on the left and right sides.
 */
private fun DrawScope.drawPieSlices(
    ratios: List<InvestmentRatioRow>,
    sweep: Float,
    labelColor: Color,
) {
    // Falls back to 1.0 so a zero or negative sum cannot cause a division by zero; rows from
    // rebuildStatistics always carry positive values.
    val total = ratios.sumOf { it.value }.takeIf { it > 0.0 } ?: 1.0
    val pieDiameter = min(size.width, size.height) * 0.68f
    val radius = pieDiameter / 2f
    val centerX = size.width / 2f
    val centerY = size.height * 0.58f
    val topLeft = Offset(centerX - radius, centerY - radius)
    val pieSize = Size(pieDiameter, pieDiameter)
    val totalSweep = 360f * sweep
    var consumedSweep = 0f
    var startAngle = -90f

    ratios.forEach { row ->
        val sliceSweep = (row.value / total * 360.0).toFloat()
        // Each slice shows only what is left of the animated budget. At sweep 0.5 the budget is
        // 180, so the 270 slice is drawn with 180 and the next slice clamps to 0 and is skipped.
        // startAngle still moves on by the full slice.
        val visibleSweep = (totalSweep - consumedSweep).coerceIn(0f, sliceSweep)
        if (visibleSweep > 0f) {
            drawArc(
                color = row.color,
                startAngle = startAngle,
                sweepAngle = visibleSweep,
                useCenter = true,
                topLeft = topLeft,
                size = pieSize
            )
        }
        consumedSweep += sliceSweep
        startAngle += sliceSweep
    }

    // Labels are hidden below sweep 0.55 and fade in linearly to full at 1.0; sweep 0.775 gives
    // alpha 0.5. At alpha 0 the function returns before any label layout is done.
    val labelAlpha = ((sweep - 0.55f) / 0.45f).coerceIn(0f, 1f)
    if (labelAlpha <= 0f) return

    startAngle = -90f
    val labelLayouts = mutableListOf<PieLabelLayout>()
    ratios.forEach { row ->
        val sliceSweep = (row.value / total * 360.0).toFloat()
        // Middle angle of the slice. The side is chosen by its cosine: a slice from -90 with 270
        // degrees has its middle at 45 degrees, cos > 0, so its label goes right. Positive sine
        // means below the centre, because y grows downward.
        val midAngle = Math.toRadians((startAngle + sliceSweep / 2f).toDouble())
        val cosValue = kotlin.math.cos(midAngle).toFloat()
        val sinValue = kotlin.math.sin(midAngle).toFloat()
        val rightSide = cosValue >= 0f
        // The anchor sits on the rim at the middle angle; the elbow x and the starting line y lie
        // 10dp further out along the same direction.
        val anchor = Offset(centerX + radius * cosValue, centerY + radius * sinValue)
        val elbowX = centerX + (radius + 10.dp.toPx()) * cosValue
        val baseLineY = centerY + (radius + 10.dp.toPx()) * sinValue
        labelLayouts += PieLabelLayout(row, anchor, elbowX, baseLineY, rightSide)
        startAngle += sliceSweep
    }

    // Label lines stay between 42dp from the top and 18dp above the bottom, and lines on the same
    // side are kept at least 29dp apart.
    val labelTop = 42.dp.toPx()
    val labelBottom = size.height - 18.dp.toPx()
    val labelGap = 29.dp.toPx()
    // Each side is handled on its own, left first, sorted top to bottom, and the results are
    // joined; labels on opposite sides never push each other.
    val adjustedLayouts = listOf(false, true)
        .flatMap { rightSide ->
            val sorted = labelLayouts.filter { it.rightSide == rightSide }.sortedBy { it.lineY }
            // Each label sits at least labelGap below the one above it.
            var nextMinY = labelTop
            val spaced = sorted.map { layout ->
                val lineY = max(layout.lineY, nextMinY)
                nextMinY = lineY + labelGap
                layout.copy(lineY = lineY)
            }
            // If the lowest label ends below labelBottom, the whole side is moved up by the
            // excess, but no line goes above labelTop. With top 100, gap 80 and bottom 300, lines
            // at 50, 60 and 310 become 100, 180 and 310, then 90, 170 and 300, and then 100, 170
            // and 300.
            val overflow = (spaced.lastOrNull()?.lineY ?: labelBottom) - labelBottom
            spaced.map { layout ->
                layout.copy(
                    lineY = (layout.lineY - overflow.coerceAtLeast(0f)).coerceAtLeast(labelTop)
                )
            }
        }

    adjustedLayouts.forEach { layout ->
        val labelX = if (layout.rightSide) size.width - 3.dp.toPx() else 3.dp.toPx()
        val elbow = Offset(layout.elbowX, layout.lineY)
        val labelEnd = Offset(labelX, layout.lineY)
        val color = layout.row.color.copy(alpha = labelAlpha)
        drawCircle(
            color = color,
            radius = 1.8.dp.toPx(),
            center = layout.anchor
        )
        drawLine(
            color = color,
            start = layout.anchor,
            end = elbow,
            strokeWidth = 1.dp.toPx()
        )
        drawLine(
            color = color,
            start = elbow,
            end = labelEnd,
            strokeWidth = 1.dp.toPx()
        )
        // Right-side text is right-aligned and left-side text left-aligned, so labels grow inward
        // from the canvas edge.
        val textAlign = if (layout.rightSide) Paint.Align.RIGHT else Paint.Align.LEFT
        val textX = if (layout.rightSide) size.width - 3.dp.toPx() else 3.dp.toPx()
        // The name uses the slice color at label alpha, 4dp above the line. The value below it
        // uses labelColor, which the caller passes as the 606060 resource, in bold.
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color.toArgb()
            textSize = 12.sp.toPx()
            this.textAlign = textAlign
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = labelColor.copy(alpha = labelAlpha).toArgb()
            textSize = 11.sp.toPx()
            typeface = Typeface.DEFAULT_BOLD
            this.textAlign = textAlign
        }
        // Text goes through the platform canvas with android.graphics.Paint, which takes the text
        // size in pixels, hence the sp.toPx() conversions.
        drawContext.canvas.nativeCanvas.drawText(
            layout.row.name,
            textX,
            layout.lineY - 4.dp.toPx(),
            namePaint
        )
        drawContext.canvas.nativeCanvas.drawText(
            "${layout.row.valueText}元",
            textX,
            layout.lineY + 12.dp.toPx(),
            valuePaint
        )
    }
}

/** Row that opens the investment flow records, with a centred toggle that syncs them to the account flow. */
@Composable private fun InvestmentFlowRow(onOpenRecord: () -> Unit, onSync: () -> Unit) {
    // A Box lays the toggle column over the clickable row. The toggle is drawn on top with its own
    // clickable, so taps on it call onSync instead of onOpenRecord.
    Box(Modifier.padding(top = 5.dp).fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxSize().clickable(onClick = onOpenRecord).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("投资款流水", fontSize = getDisplayService().getFontSize(15f).sp, color = colorResource(R.color.color_333333))
            Spacer(Modifier.weight(1f))
            Icon("\uEAC3", 13f, colorResource(R.color.color_A9A9A9))
        }
        Column(Modifier.align(Alignment.TopCenter).padding(top = 4.dp).clickable(onClick = onSync), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(R.drawable.toggle1), contentDescription = null, modifier = Modifier.size(width = 38.dp, height = 23.dp))
            Text("同步到账户流水里", fontSize = getDisplayService().getFontSize(11f).sp, color = colorResource(R.color.color_A9A9A9), modifier = Modifier.offset(y = (-2).dp))
        }
    }
}

/** Placeholder block showing the given text when there is nothing to list. */
@Composable private fun InvestmentEmptyBlock(text: String) {
    // The 150dp top padding pushes the message well below the chart into the empty area of the
    // body.
    Column(
        Modifier.fillMaxWidth().background(colorResource(R.color.color_F0F0F0)).padding(top = 150.dp, bottom = 60.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, fontSize = getDisplayService().getFontSize(15f).sp, color = colorResource(R.color.color_606060))
    }
}

// List of investment users; each row opens the records of that user.
@Composable
private fun InvestmentUserList(
    rows: List<InvestmentUserStat>,
    onOpenRecordByUser: (InvestmentUserStat) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(top = 5.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every row except the last draws a divider. The onClick lambda is remembered per user and
        // per callback, so recomposition passes the same instance while neither changes.
        rows.forEachIndexed { index, userStat ->
            InvestmentUserRow(
                userStat,
                showDivider = index < rows.lastIndex,
                onClick = remember(onOpenRecordByUser, userStat) { { onOpenRecordByUser(userStat) } }
            )
        }
    }
}

@Composable
private fun InvestmentUserRow(
    item: InvestmentUserStat,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    val money = item.money
    // Negative totals use the green resource and everything else, zero included, uses red. The
    // balance row above instead shows exactly zero in grey.
    val amountColorRes = if (money < 0.0) R.color.color_279F45 else R.color.color_C40000
    val amountColor = colorResource(amountColorRes)
    val lineColor = colorResource(R.color.color_DCDCDC)
    // Prefers the server moneyStr and falls back to the local format, so -50.0 gives "-50".
    val moneyString = item.moneyStr.ifBlank { money.formatAmount() }
    // Trimmed, so a name made only of spaces shows "未命名成员" and Avatar always gets a non-blank name
    // from here.
    val displayName = item.name.trim().ifBlank { "未命名成员" }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(item.portrait, displayName)
        Row(
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                // Bottom divider, skipped for the last row
                .drawBehind {
                    if (showDivider) {
                        drawLine(
                            color = lineColor,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                }
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayName,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "投资合计",
                modifier = Modifier.padding(
                    end = 7.dp
                ),
                color = amountColor,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            Text(
                text = "${moneyString}元",
                modifier = Modifier.padding(
                    end = 10.dp
                ),
                color = amountColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                symbol = "\ueac3",
                iconSize = 13f,
                iconColor = colorResource(R.color.color_A9A9A9)
            )
        }
    }
}

// Draws a 0.5dp line along the bottom edge of an investment user row.
private fun DrawScope.drawRowDivider(
    dividerEnabled: Boolean,
    dividerColor: Color,
) {
    // The line is moved up by half its stroke so the full width lies inside the bounds. At a
    // density of 2, 0.5dp is 1 px and the line runs at height minus 0.5 px.
    if (dividerEnabled) {
        val stroke = 0.5.dp.toPx()
        val half = stroke / 2f
        val width = size.width
        val baseline = size.height
        drawLine(
            color = dividerColor,
            start = Offset(0f, baseline - half),
            end = Offset(width, baseline - half),
            strokeWidth = stroke,
        )
    }
}

@Composable
private fun Avatar(
    avatarPath: String,
    nickname: String,
) {
    // First character of the trimmed nickname, or an empty string when the nickname is blank.
    val firstChar = nickname.trim().firstOrNull()?.toString().orEmpty()
    // A non-blank path shows the 28dp thumbnail centred on a 31dp frame image; otherwise a grey
    // circle shows the first character.
    if (avatarPath.trim().isNotEmpty()) {
        Box(
            modifier = Modifier
                .padding(start = 15.dp, end = 10.dp)
                .size(31.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(id = R.drawable.portrait_bg),
                contentDescription = null,
                modifier = Modifier.size(31.dp),
            )
            ImageThumb(
                avatarPath,
                imageWidth = 28.dp,
                imageHeight = 28.dp,
                imageBorderRadius = 28.dp,
                objectFit = ContentScale.Crop,
            )
        }
    } else {
        // The start padding of 16.5dp is 15 plus half of the 3dp size difference, so the 28dp
        // circle lines up with the thumbnail inside the 31dp frame.
        Box(
            modifier = Modifier
                .padding(start = 16.5.dp, end = 11.dp)
                .size(28.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_A9A9A9)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = firstChar,
                color = colorResource(id = R.color.color_FFFFFF),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * 加载统计、行数据与同步状态，失败时记录日志
 */
internal suspend fun loadAllDataSafely(
    logger: Logger,
    book: DetailsInvestmentBook,
    account: DetailsInvestmentAccount,
    onStatistics: (List<InvestmentUserStat>) -> Unit,
    onRows: (List<InvestmentUserStat>) -> Unit,
    onSyncStatus: (Boolean) -> Unit,
    onLoading: (Boolean) -> Unit,
    showGlobalLoading: Boolean,
) {
    // Returns without touching the loading state when the book id is 0 or below, so callbacks and
    // the loading flag are left as they were.
    if (book.bookId <= 0) return
    // The loading flag is set before any request, and the finally block always clears it and hides
    // the global indicator when it was shown, on success as well as on failure.
    onLoading(true)
    if (showGlobalLoading) Uni.showLoading()
    try {
        // Rows and statistics come from the same list and are set before the sync-status request.
        // If that request throws, the list is already updated but onSyncStatus is not called, so
        // the previous flag stays.
        val list = loadInvestData(book = book, account = account)
        onRows(list)
        onStatistics(list)
        val isSynced = loadSyncStatus(book = book, account = account)
        onSyncStatus(isSynced)
    } catch (e: Exception) {
        // Only Exception is caught and logged, with the message or the exception itself when there
        // is no message; nothing is shown to the user.
        logger.error("[InvestmentDetails] load data failed", e.message ?: e)
    } finally {
        if (showGlobalLoading) Uni.hideLoading()
        onLoading(false)
    }
}

private suspend fun loadInvestData(
    book: DetailsInvestmentBook,
    account: DetailsInvestmentAccount
): List<InvestmentUserStat> {
    // The network post runs on the IO dispatcher; the parsing below runs back on the caller's
    // dispatcher.
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            "v3/stat/account/invest/data",
            mapOf(
                "bookId" to book.bookId,
                "account" to account.id
            )
        )
    }
    // A non-200 code returns an empty list, which the caller then applies, clearing both the
    // member list and the statistics.
    if (response.responseCode() != 200) return emptyList()
    // Every record becomes one member; a missing "data" or non-list data gives an empty list
    // through asRecordList.
    return response["data"].asRecordList().map { source ->
        val money = source["money"].asDouble()
        InvestmentUserStat(
            userId = source["userId"].asLong(),
            name = source["name"].asString("未命名成员").ifBlank { "未命名成员" },
            portrait = source["portrait"].asString(),
            money = money,
            moneyStr = source["moneyStr"].asString(money.formatAmount()).ifBlank { money.formatAmount() }
        )
    }
}

private suspend fun loadSyncStatus(
    book: DetailsInvestmentBook,
    account: DetailsInvestmentAccount
): Boolean {
    val userId = resolveUserId()
    // Without a positive user id, no request is made and the result is false, which hides the flow
    // row.
    if (userId <= 0L) return false
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            "v3/bill/account/invest/sync/status",
            mapOf(
                "userId" to userId,
                "bookId" to book.bookId,
                "account" to account.id
            )
        )
    }
    if (response.responseCode() != 200) return false
    val data = response["data"].asMap()
    // Returns the opposite of joinFlow. {"joinFlow":1} gives false, and missing data or a missing
    // joinFlow gives true, so the flow row is shown.
    return !data?.get("joinFlow").asBoolean(false)
}

internal fun resolveUserId(): Long {
    // Prefers a positive runtime user id and otherwise falls back to the stored user's id, which
    // may itself be 0.
    return userService.runtimeUserId?.takeIf { it > 0L } ?: userService.user.userId
}

// Route arguments may sit under "param" or "data", or at the top level.
private fun Map<String, Any?>.toDetailsRouteState(): DetailsRouteState {
    // Looks for arguments under "param" first, then "data", and finally uses the map itself.
    val param = (get("param").asMap() ?: get("data").asMap() ?: this)
    // A "book" map wins. Otherwise only an id is built from "bookId", with the current book of
    // bookService as the default.
    val book = param["book"].asMap()?.toDetailsInvestmentBook()
        ?: DetailsInvestmentBook(param["bookId"].asLong(bookService.bookId))
    // Without an "account" map, the id comes from "accountId" (default 0, the overall account),
    // and a missing or blank name becomes "总流水".
    val account = param["account"].asMap()?.toDetailsInvestmentAccount()
        ?: DetailsInvestmentAccount(
            id = param["accountId"].asLong(),
            name = param["accountName"].asString("总流水").ifBlank { "总流水" },
            itemName = param["accountName"].asString("总流水").ifBlank { "总流水" }
        )
    return DetailsRouteState(book = book, account = account.normalized())
}

private fun Map<String, Any?>.toDetailsInvestmentBook(): DetailsInvestmentBook {
    return DetailsInvestmentBook(
        bookId = get("bookId").asLong(),
        bookName = get("bookName").asString(),
        bookRole = get("bookRole").asString(),
        managerRole = get("managerRole").asBoolean()
    )
}

/**
 * Name and itemName fill in for each other: {"name":"A"} gives name "A" and itemName "A". A blank
 * balanceStr becomes the formatted balance.
 */
private fun Map<String, Any?>.toDetailsInvestmentAccount(): DetailsInvestmentAccount {
    val balance = get("balance").asDouble()
    val itemName = get("itemName").asString().ifBlank { get("name").asString() }
    val name = get("name").asString().ifBlank { itemName }
    return DetailsInvestmentAccount(
        id = get("id").asLong(),
        name = name,
        itemName = itemName.ifBlank { name },
        balance = balance,
        balanceStr = get("balanceStr").asString(balance.formatAmount()).ifBlank { balance.formatAmount() },
        bank = get("bank").asString(),
        cardNum = get("cardNum").asString(),
        remarks = get("remarks").asString()
    ).normalized()
}

/**
 * For id 0, blanks fall back to the other name and then to "总流水". For other ids itemName is
 * preferred, then "账户"; id 7 with both names blank gets "账户" for both.
 */
private fun DetailsInvestmentAccount.normalized(): DetailsInvestmentAccount {
    if (id == 0L) {
        val fallback = name.ifBlank { itemName.ifBlank { "总流水" } }
        return copy(
            name = fallback,
            itemName = itemName.ifBlank { fallback }
        )
    }
    val fallback = itemName.ifBlank { name.ifBlank { "账户" } }
    return copy(
        name = name.ifBlank { fallback },
        itemName = itemName.ifBlank { fallback }
    )
}

// The total-flow account (id 0) is handed to the editor as id -1.
internal fun DetailsInvestmentAccount.toAccountEditorRouteMap(): Map<String, Any?> {
    // Only the overall account is rewritten: its id becomes -1 and both names become "账本总流水",
    // while its balance and detail fields are kept.
    if (id != 0L) return toRouteMap()
    return mapOf(
        "id" to -1L,
        "name" to "账本总流水",
        "itemName" to "账本总流水",
        "balance" to balance,
        "balanceStr" to balanceStr,
        "bank" to bank,
        "cardNum" to cardNum,
        "remarks" to remarks
    )
}

/**
 * Prefers "status" and falls back to "code", and then to 0. {"code":"200"} gives 200 because asInt
 * parses strings.
 */
internal fun Map<String, Any?>.responseCode(): Int = get("status").asInt(get("code").asInt())

/**
 * A missing or blank msg gives the default text.
 */
internal fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    get("msg").asString(defaultValue).ifBlank { defaultValue }

/**
 * Keys are converted with toString. Text that does not parse as a JSON object gives null, as do
 * lists and other types.
 */
internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> entries
        .associate { (key, value) -> key.toString() to value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

// Accepts lists, arrays, JSON arrays or JSON array text; unparsable text yields an empty list.
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    // Entries that cannot become a map are dropped, so a mixed list keeps only its object-like
    // entries.
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Numbers and booleans are converted to text; maps, lists and other types give the default. A
 * present empty string comes back as "", which is why callers add ifBlank fallbacks.
 */
internal fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Text is trimmed and parsed as an integer first, then as a decimal and truncated: "12.9" gives 12
 * and "abc" gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Commas are removed before parsing, so "1,234.50" gives 1234.5 and text that cannot be parsed
 * gives the default.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Number -> toDouble()
    is String -> trim().replace(",", "").toDoubleOrNull() ?: defaultValue
    is Boolean -> if (this) 1.0 else 0.0
    else -> defaultValue
}

/**
 * Text "1", "true", "yes" or "是" (ignoring case and spaces) is true, and blank text gives the
 * default. Any other text, such as "0" or "no", is false. Numbers are truncated first, so 0.5 is
 * false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> defaultValue
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase(Locale.ROOT)) {
        "1", "true", "yes", "是" -> true
        "" -> defaultValue
        else -> false
    }
    else -> defaultValue
}

/**
 * Groups thousands and shows at most two decimals with no trailing zeros, using US symbols
 * whatever the device locale: 1234567.891 gives "1,234,567.89" and 50.0 gives "50". DecimalFormat
 * rounds half-even by default.
 */
internal fun Double.formatAmount(): String =
    DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(this)

/**
 * Converts every key, recursing into nested objects and arrays through toJsonValue, so the result
 * holds only maps, lists, scalars and nulls.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

/**
 * Converts each element the same way as the object values, keeping index order and turning
 * JSONObject.NULL into null.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(opt(index).toJsonValue())
    }
    return result
}

/**
 * Shared by both converters: JSONObject.NULL becomes a Kotlin null, nested JSON becomes maps or
 * lists, and scalar values pass through unchanged.
 */
private fun Any?.toJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}
