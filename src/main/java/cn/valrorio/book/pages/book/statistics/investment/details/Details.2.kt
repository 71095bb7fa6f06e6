package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.Composable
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

private const val TAG = "InvestmentDetails"

/**
 * 投资详情页
 */
@Composable
fun InvestmentDetails(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    AppTheme {
        InvestmentDetailsContent(
            params = params,
            onBack = onBack,
            onNavigate = onNavigate,
        )
    }
}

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
    val routeState = remember(params) { params.toDetailsRouteState() }
    // The click handlers read onNavigate through this state, so they always call the latest lambda
    // without being recreated.
    val onNavigateState = rememberUpdatedState(onNavigate)
    val pageVisitId = remember { mutableIntStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    val hasInitialLoaded = remember { mutableStateOf(false) }
    // Read once for the first frame, then refreshed inside the load effect each time params
    // change.
    val hasOverviewAuth = remember { mutableStateOf(bookService.overviewAuth()) }
    val currentBook = remember { mutableStateOf(routeState.book) }
    val currentAccount = remember { mutableStateOf(routeState.account) }
    val userList = remember { mutableStateOf(emptyList<InvestmentUserStat>()) }
    val ratioRows = remember { mutableStateOf(emptyList<InvestmentRatioRow>()) }
    val allMoney = remember { mutableStateOf(0.0) }
    val showInvestFlow = remember { mutableStateOf(false) }
    // Holds the event key registered by the account editor, so leaving through onBack can
    // unregister it. It starts as "" until an editor is opened.
    val accountUpdateSubscription = remember { mutableStateOf("") }
    val currentPageVisitId = rememberUpdatedState(pageVisitId.value)

    // Keyed on params, so new route params rerun the whole load. The book id falls back to the
    // service's current book when the route gave none (id <= 0).
    LaunchedEffect(params) {
        if (currentBook.value.bookId <= 0L) {
            currentBook.value = currentBook.value.copy(bookId = bookService.bookId)
        }
        // Sticky payloads are consumed before the load so an edit posted while the page was away
        // is applied once, after fresh data, and not replayed on the next visit.
        val callbackAccount = EventUtil.consumeSticky<DetailsInvestmentAccount>(
            detailsAccountCallbackKey(currentBook.value.bookId, currentAccount.value.id)
        )
        val pendingAllAccount = EventUtil.consumeSticky<DetailsInvestmentAccount>(
            "details-account-all"
        )
        hasOverviewAuth.value = bookService.overviewAuth()
        withContext(Dispatchers.IO) {
            markVisit()
        }
        // A failed visit-id lookup falls back to 0 instead of aborting the first load.
        val loadedVisitId = runCatching {
            withContext(Dispatchers.IO) { loadPageVisitId() }
        }.getOrDefault(0)
        pageVisitId.value = loadedVisitId
        loadAllDataSafely(
            logger,
            currentBook.value,
            currentAccount.value,
            { (money, ratios) ->
                allMoney.value = money
                ratioRows.value = ratios
            },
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
        // Set only after the first load returns, so the scaffold can tell "not loaded yet" from
        // "loaded but empty".
        hasInitialLoaded.value = true
        // A pending "all accounts" update wins only while showing the aggregate view (account id
        // 0). Otherwise a per-account callback is applied, and at most one of the two runs.
        if (currentAccount.value.id == 0L && pendingAllAccount != null) {
            handleAllAccountUpdated(
                scope = scope,
                currentAccount = currentAccount,
                logger = logger,
                currentBook = currentBook,
                allMoney = allMoney,
                ratioRows = ratioRows,
                userList = userList,
                showInvestFlow = showInvestFlow,
                isLoading = isLoading,
                updatedAccount = pendingAllAccount,
            )
        } else if (callbackAccount != null) {
            updateAccountFromPayload(
                scope = scope,
                logger = logger,
                currentBook = currentBook,
                currentAccount = currentAccount,
                allMoney = allMoney,
                ratioRows = ratioRows,
                userList = userList,
                showInvestFlow = showInvestFlow,
                isLoading = isLoading,
                updatedAccount = callbackAccount,
            )
        }
    }

    DisposableEffect(Unit) {
        // The key is captured once, from the book and account ids at first composition. Later
        // changes to currentAccount do not move the listener to a new key.
        val callbackKey = detailsAccountCallbackKey(currentBook.value.bookId, currentAccount.value.id)
        val allCallbackKey = "details-account-all"
        // The listeners cover updates posted while this page stays composed. The LaunchedEffect
        // above covers those posted before it started.
        EventUtil.listenOnceSticky<DetailsInvestmentAccount>(callbackKey) { updatedAccount ->
            updateAccountFromPayload(
                scope = scope,
                logger = logger,
                currentBook = currentBook,
                currentAccount = currentAccount,
                allMoney = allMoney,
                ratioRows = ratioRows,
                userList = userList,
                showInvestFlow = showInvestFlow,
                isLoading = isLoading,
                updatedAccount = updatedAccount,
            )
        }
        EventUtil.listenOnceSticky<DetailsInvestmentAccount>(allCallbackKey) { updatedAccount ->
            handleAllAccountUpdated(
                scope = scope,
                currentAccount = currentAccount,
                logger = logger,
                currentBook = currentBook,
                allMoney = allMoney,
                ratioRows = ratioRows,
                userList = userList,
                showInvestFlow = showInvestFlow,
                isLoading = isLoading,
                updatedAccount = updatedAccount,
            )
        }
        // Both keys are unregistered on dispose so a listener cannot write into state of a page
        // that has left composition.
        with(this) {
            onDispose {
                EventUtil.unregister(callbackKey)
                EventUtil.unregister(allCallbackKey)
            }
        }
    }

    InvestmentDetailsScaffold(
        title = currentTitle(currentAccount),
        selectedAccount = currentAccount.value,
        firstLoadDone = hasInitialLoaded.value,
        isLoading = isLoading.value,
        userList = userList.value,
        ratioRows = ratioRows.value,
        allMoney = allMoney.value,
        showInvestFlow = showInvestFlow.value,
        balanceColor = when {
            // Negative balances take the green colour, zero takes grey, and positive takes red.
            currentAccount.value.balance < 0 -> colorResource(R.color.color_279F45)
            currentAccount.value.balance == 0.0 -> colorResource(R.color.color_A9A9A9)
            else -> colorResource(R.color.color_C40000)
        },
        onBack = {
            EventUtil.unregister(accountUpdateSubscription.value)
            onBack()
        },
        onDeleteAccount = {
            confirmDeleteAccount(
                hasOverviewAuth = hasOverviewAuth,
                currentAccount = currentAccount,
                scope = scope,
                onBack = onBack,
                logger = logger,
                currentBook = currentBook,
            )
        },
        onOpenAccountEditor = {
            openAccountEditor(
                hasOverviewAuth = hasOverviewAuth,
                accountUpdateSubscription = accountUpdateSubscription,
                currentBook = currentBook,
                currentAccount = currentAccount,
                scope = scope,
                logger = logger,
                allMoney = allMoney,
                ratioRows = ratioRows,
                userList = userList,
                showInvestFlow = showInvestFlow,
                isLoading = isLoading,
                onNavigate = onNavigateState,
            )
        },
        onOpenRecordAll = {
            openRecordAll(
                onNavigate = onNavigateState,
                currentBook = currentBook,
                currentAccount = currentAccount,
            )
        },
        onOpenRecordByUser = { item ->
            openRecordByUser(
                onNavigate = onNavigateState,
                currentBook = currentBook,
                currentAccount = currentAccount,
                item = item,
            )
        },
        onConfirmSync = {
            confirmSync(
                hasOverviewAuth = hasOverviewAuth,
                currentAccount = currentAccount,
                allMoney = allMoney,
                scope = scope,
                onBack = onBack,
                logger = logger,
                currentBook = currentBook,
            )
        },
        onOpenCreatePage = {
            openCreatePage(
                hasOverviewAuth = hasOverviewAuth,
                onNavigate = onNavigateState,
                currentBook = currentBook,
                currentAccount = currentAccount,
            )
        },
    )
}
