/*
 * Shows the invoice page: a nav bar with a text link to the invoice header page, a three-tab bar,
 * and a paged list for the selected tab. Each tab keeps its own list, next page, loading,
 * last-page, retry and in-flight flags, giving eighteen Compose state holders that FapiaoPage
 * owns. It passes all of them to loadData, which uses the when-based getters and setters below to
 * pick one tab's holders and fetches pages from fapiaoService in a coroutine. The selected tab is
 * written to fapiaoListSyncState before navigating away, and it is read back once on the next
 * entry.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.R
import cn.valrorio.payment.models.FapiaoItem
import cn.valrorio.payment.models.GetFapiaoListResult
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list.FapiaoList
import cn.valrorio.payment.services.fapiaoListSyncState
import cn.valrorio.payment.services.fapiaoService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Route opened by the header text link in the nav bar.
 */
private const val FAPIAO_TAITOU_ROUTE = "pages/payment/fapiao/taitou/taitou"
/**
 * Sent as pageSize on every list request.
 */
private const val FAPIAO_PAGE_SIZE = 10
/**
 * Caps automatic retries per tab after a non-200 response or an exception. Only a 200 response
 * resets the counter, so a tab that hits the cap gets no further automatic retries.
 */
private const val FAPIAO_MAX_RETRY_COUNT = 20
/**
 * Wait between retries. With the cap above, a tab can spend up to 20 × 500 ms = 10 s in delays
 * alone, plus the request times.
 */
private const val FAPIAO_RETRY_DELAY_MS = 500L

/**
 * Fill of the underline bar under the selected tab.
 */
private val InvoiceRed = Color(0xFFC40000)
private val fapiaoLogger = Logger("PaymentFapiao")
/**
 * Tight side for the nav bar's header button, passed to pressEffectClickable.
 */
private val invoiceTitleButtonTightSides = setOf(PressSide.Left)
/**
 * Tight sides for every tab after the first.
 */
private val invoiceTabTightSides = setOf(PressSide.Left, PressSide.Right)
/**
 * The first tab uses only the right side and the Left press position.
 */
private val invoiceFirstTabTightSides = setOf(PressSide.Right)

/**
 * 发票列表页。
 */
@Composable
fun FapiaoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // An explicit params index of 0..2 wins. Otherwise the tab saved by navigateFromFapiao is
    // used, and otherwise 0. For example, index 5 with restoreIndex 2 opens tab 2.
    val initialIndex = remember(params) {
        val paramsIndex = params["index"].asInt(-1)
        if (paramsIndex in 0..2) {
            paramsIndex
        } else {
            val restoreIndex = fapiaoListSyncState.restoreIndex
            if (restoreIndex in 0..2) restoreIndex else 0
        }
    }
    // Every holder below is keyed on params, so a new params map starts all three tabs empty, at
    // page 1, with no retries and no flags set.
    val index = remember(params) { mutableIntStateOf(initialIndex) }
    val enableAvailList = remember(params) { mutableStateOf<List<FapiaoItem>>(emptyList()) }
    val issuingList = remember(params) { mutableStateOf<List<FapiaoItem>>(emptyList()) }
    val issuedList = remember(params) { mutableStateOf<List<FapiaoItem>>(emptyList()) }
    // Page number that the next load-more requests. A successful load that is not the last page
    // advances it.
    val enableAvailPage = remember(params) { mutableIntStateOf(1) }
    val issuingPage = remember(params) { mutableIntStateOf(1) }
    val issuedPage = remember(params) { mutableIntStateOf(1) }
    val enableAvailLoading = remember(params) { mutableStateOf(false) }
    val issuingLoading = remember(params) { mutableStateOf(false) }
    val issuedLoading = remember(params) { mutableStateOf(false) }
    // True once the server reports the last page, or once a load runs without a logged-in user.
    val enableAvailLast = remember(params) { mutableStateOf(false) }
    val issuingLast = remember(params) { mutableStateOf(false) }
    val issuedLast = remember(params) { mutableStateOf(false) }
    // Consecutive failed attempts per tab. While it is nonzero, a new load does not switch the
    // loading indicator on.
    val enableAvailRetry = remember(params) { mutableIntStateOf(0) }
    val issuingRetry = remember(params) { mutableIntStateOf(0) }
    val issuedRetry = remember(params) { mutableIntStateOf(0) }
    // Set while a request for that tab is running. loadData returns at once when it is already
    // set.
    val enableAvailRequesting = remember(params) { mutableStateOf(false) }
    val issuingRequesting = remember(params) { mutableStateOf(false) }
    val issuedRequesting = remember(params) { mutableStateOf(false) }

    val bgColor = colorResource(R.color.color_F0F0F0)
    val contentColor = colorResource(R.color.color_FFFFFF)
    val black = colorResource(R.color.color_000000)

    // Runs on first composition and on every tab change. It fetches only when the selected tab's
    // list is empty, so returning to a tab that already has data keeps it without refetching.
    LaunchedEffect(index.intValue) {
        if (currentList(enableAvailList, issuingList, issuedList, index.intValue).value.isEmpty()) {
            loadData(
                scope = scope,
                enableAvailRequesting = enableAvailRequesting,
                issuingRequesting = issuingRequesting,
                issuedRequesting = issuedRequesting,
                enableAvailList = enableAvailList,
                issuingList = issuingList,
                issuedList = issuedList,
                enableAvailLast = enableAvailLast,
                issuingLast = issuingLast,
                issuedLast = issuedLast,
                enableAvailPage = enableAvailPage,
                issuingPage = issuingPage,
                issuedPage = issuedPage,
                enableAvailRetry = enableAvailRetry,
                issuingRetry = issuingRetry,
                issuedRetry = issuedRetry,
                enableAvailLoading = enableAvailLoading,
                issuingLoading = issuingLoading,
                issuedLoading = issuedLoading,
                tab = index.intValue,
                refresh = true
            )
        }
    }

    // Clears the saved tab after the initial index has read it, so a later entry without params
    // starts at tab 0 unless a navigation saved a tab again.
    LaunchedEffect(initialIndex) {
        fapiaoListSyncState.restoreIndex = -1
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(contentColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "开发票",
            navBackgroundColor = contentColor,
            backIconColor = black,
            titleColor = black,
            rightButton = {
                // 页面这里没有图标按钮，只保留文本入口。
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .pressEffectClickable(
                            position = PressPosition.Right,
                            tightSides = invoiceTitleButtonTightSides
                        ) {
                            // Goes through navigateFromFapiao so the current tab is restored when
                            // this page is shown again.
                            navigateFromFapiao(onNavigate, index, FAPIAO_TAITOU_ROUTE)
                        },
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text(
                        text = "开票抬头",
                        color = black,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                }
            },
            onBackClick = onBack
        )

        // 这里固定 50 高，底部用透明线条顶住下划线。
        FapiaoTabBar(
            currentIndex = index.intValue,
            onTabClick = { index.intValue = it }
        )

        // Takes all height left under the nav bar and tab bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(bgColor),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading the state's value here makes this block recompose when the selected tab's
            // list changes.
            val current = currentList(enableAvailList, issuingList, issuedList, index.intValue).value
            // Refresh reloads the tab from page 1 and replaces its list. Load-more requests the
            // stored page and merges the new items into the existing list.
            FapiaoList(
                tab = index.intValue,
                isActive = true,
                data = current,
                isLoading = isLoading(enableAvailLoading, issuingLoading, issuedLoading, index.intValue).value,
                isLastPage = isLastPage(enableAvailLast, issuingLast, issuedLast, index.intValue).value,
                onRefresh = {
                    loadData(
                        scope = scope,
                        enableAvailRequesting = enableAvailRequesting,
                        issuingRequesting = issuingRequesting,
                        issuedRequesting = issuedRequesting,
                        enableAvailList = enableAvailList,
                        issuingList = issuingList,
                        issuedList = issuedList,
                        enableAvailLast = enableAvailLast,
                        issuingLast = issuingLast,
                        issuedLast = issuedLast,
                        enableAvailPage = enableAvailPage,
                        issuingPage = issuingPage,
                        issuedPage = issuedPage,
                        enableAvailRetry = enableAvailRetry,
                        issuingRetry = issuingRetry,
                        issuedRetry = issuedRetry,
                        enableAvailLoading = enableAvailLoading,
                        issuingLoading = issuingLoading,
                        issuedLoading = issuedLoading,
                        tab = index.intValue,
                        refresh = true
                    )
                },
                onLoadMore = {
                    loadData(
                        scope = scope,
                        enableAvailRequesting = enableAvailRequesting,
                        issuingRequesting = issuingRequesting,
                        issuedRequesting = issuedRequesting,
                        enableAvailList = enableAvailList,
                        issuingList = issuingList,
                        issuedList = issuedList,
                        enableAvailLast = enableAvailLast,
                        issuingLast = issuingLast,
                        issuedLast = issuedLast,
                        enableAvailPage = enableAvailPage,
                        issuingPage = issuingPage,
                        issuedPage = issuedPage,
                        enableAvailRetry = enableAvailRetry,
                        issuingRetry = issuingRetry,
                        issuedRetry = issuedRetry,
                        enableAvailLoading = enableAvailLoading,
                        issuingLoading = issuingLoading,
                        issuedLoading = issuedLoading,
                        tab = index.intValue,
                        refresh = false
                    )
                },
                onNavigate = { route, routeParams ->
                    navigateFromFapiao(onNavigate, index, route, routeParams)
                }
            )
        }
    }
}

/**
 * Draws the three tab labels in a 50 dp row. A click reports the tab's position, 0, 1 or 2,
 * through onTabClick.
 */
@Composable
private fun FapiaoTabBar(
    currentIndex: Int,
    onTabClick: (Int) -> Unit
) {
    val white = colorResource(R.color.color_FFFFFF)
    val black = colorResource(R.color.color_000000)
    val tabs = listOf("可开票", "开票中", "已开票")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(white),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // The position i is the tab value the page stores and passes to currentList and loadData.
        tabs.forEachIndexed { i, it ->
            val selected = currentIndex == i
            Column(
                modifier = Modifier
                    .height(50.dp)
                    .pressEffectClickable(
                        position = if (i == 0) PressPosition.Left else PressPosition.Normal,
                        tightSides = if (i == 0) invoiceFirstTabTightSides else invoiceTabTightSides
                    ) {
                        onTabClick(i)
                    },
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = it,
                    modifier = Modifier.padding(bottom = 10.dp),
                    color = black,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
                // The underline is always laid out and is only transparent when the tab is not
                // selected, so selecting a tab does not shift the label.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) InvoiceRed else Color.Transparent)
                )
                // Bottom gap under the underline inside the 50 dp row.
                Box(modifier = Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Saves the current tab in the shared sync state before handing off to the caller's navigation. On
 * return, FapiaoPage reads it as its initial tab when params carry no valid index.
 */
private fun navigateFromFapiao(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    index: MutableIntState,
    route: String,
    params: Map<String, Any?> = emptyMap()
) {
    fapiaoListSyncState.restoreIndex = index.intValue
    onNavigate(route, params)
}

/**
 * Tab 1 selects the enableAvail holder and tab 2 the issuing one. Any other value, including 0,
 * selects issued. The other helpers in this group use the same mapping, so their choices always
 * agree.
 */
private fun currentList(
    enableAvail: MutableState<List<FapiaoItem>>,
    issuing: MutableState<List<FapiaoItem>>,
    issued: MutableState<List<FapiaoItem>>,
    tab: Int
): MutableState<List<FapiaoItem>> = when (tab) {
    1 -> enableAvail
    2 -> issuing
    else -> issued
}

/**
 * Returns the loading flag for the tab, which is passed to FapiaoList.
 */
private fun isLoading(
    enableAvail: MutableState<Boolean>,
    issuing: MutableState<Boolean>,
    issued: MutableState<Boolean>,
    tab: Int
): MutableState<Boolean> = when (tab) {
    1 -> enableAvail
    2 -> issuing
    else -> issued
}

/**
 * Returns the in-flight flag that loadData checks before it starts.
 */
private fun isRequesting(
    enableAvail: MutableState<Boolean>,
    issuing: MutableState<Boolean>,
    issued: MutableState<Boolean>,
    tab: Int
): MutableState<Boolean> = when (tab) {
    1 -> enableAvail
    2 -> issuing
    else -> issued
}

/**
 * Returns the tab's failed-attempt counter.
 */
private fun retryCount(
    enableAvail: MutableIntState,
    issuing: MutableIntState,
    issued: MutableIntState,
    tab: Int
): MutableIntState = when (tab) {
    1 -> enableAvail
    2 -> issuing
    else -> issued
}

/**
 * Returns the tab's last-page flag, which is passed to FapiaoList.
 */
private fun isLastPage(
    enableAvail: MutableState<Boolean>,
    issuing: MutableState<Boolean>,
    issued: MutableState<Boolean>,
    tab: Int
): MutableState<Boolean> = when (tab) {
    1 -> enableAvail
    2 -> issuing
    else -> issued
}

/**
 * Writes the loading flag for the tab.
 */
private fun setLoading(
    enableAvail: MutableState<Boolean>,
    issuing: MutableState<Boolean>,
    issued: MutableState<Boolean>,
    tab: Int,
    value: Boolean
) {
    when (tab) {
        1 -> enableAvail.value = value
        2 -> issuing.value = value
        else -> issued.value = value
    }
}

/**
 * Writes the in-flight flag for the tab.
 */
private fun setRequesting(
    enableAvail: MutableState<Boolean>,
    issuing: MutableState<Boolean>,
    issued: MutableState<Boolean>,
    tab: Int,
    value: Boolean
) {
    when (tab) {
        1 -> enableAvail.value = value
        2 -> issuing.value = value
        else -> issued.value = value
    }
}

/**
 * Writes the retry counter for the tab.
 */
private fun setRetryCount(
    enableAvail: MutableIntState,
    issuing: MutableIntState,
    issued: MutableIntState,
    tab: Int,
    value: Int
) {
    when (tab) {
        1 -> enableAvail.intValue = value
        2 -> issuing.intValue = value
        else -> issued.intValue = value
    }
}

/**
 * Writes the next page to request for the tab.
 */
private fun setPage(
    enableAvail: MutableIntState,
    issuing: MutableIntState,
    issued: MutableIntState,
    tab: Int,
    value: Int
) {
    when (tab) {
        1 -> enableAvail.intValue = value
        2 -> issuing.intValue = value
        else -> issued.intValue = value
    }
}

/**
 * Reads the stored next page as a plain Int.
 */
private fun pageFor(
    enableAvail: MutableIntState,
    issuing: MutableIntState,
    issued: MutableIntState,
    tab: Int
): Int = when (tab) {
    1 -> enableAvail.intValue
    2 -> issuing.intValue
    else -> issued.intValue
}

/**
 * Writes the last-page flag for the tab.
 */
private fun setLastPage(
    enableAvail: MutableState<Boolean>,
    issuing: MutableState<Boolean>,
    issued: MutableState<Boolean>,
    tab: Int,
    value: Boolean
) {
    when (tab) {
        1 -> enableAvail.value = value
        2 -> issuing.value = value
        else -> issued.value = value
    }
}

/**
 * Replaces the whole list for the tab.
 */
private fun setList(
    enableAvail: MutableState<List<FapiaoItem>>,
    issuing: MutableState<List<FapiaoItem>>,
    issued: MutableState<List<FapiaoItem>>,
    tab: Int,
    list: List<FapiaoItem>
) {
    when (tab) {
        1 -> enableAvail.value = list
        2 -> issuing.value = list
        else -> issued.value = list
    }
}

/**
 * Starts one asynchronous page load for a tab and returns at once. After a non-200 response or an
 * exception, it waits and calls itself again until the attempt succeeds or the retry cap is
 * reached.
 */
private fun loadData(
    scope: CoroutineScope,
    enableAvailRequesting: MutableState<Boolean>,
    issuingRequesting: MutableState<Boolean>,
    issuedRequesting: MutableState<Boolean>,
    enableAvailList: MutableState<List<FapiaoItem>>,
    issuingList: MutableState<List<FapiaoItem>>,
    issuedList: MutableState<List<FapiaoItem>>,
    enableAvailLast: MutableState<Boolean>,
    issuingLast: MutableState<Boolean>,
    issuedLast: MutableState<Boolean>,
    enableAvailPage: MutableIntState,
    issuingPage: MutableIntState,
    issuedPage: MutableIntState,
    enableAvailRetry: MutableIntState,
    issuingRetry: MutableIntState,
    issuedRetry: MutableIntState,
    enableAvailLoading: MutableState<Boolean>,
    issuingLoading: MutableState<Boolean>,
    issuedLoading: MutableState<Boolean>,
    tab: Int,
    refresh: Boolean
) {
    // Skips the call when that tab already has a request in flight. The flag is only set inside
    // the coroutine, though, so two calls in the same frame can both pass this check.
    if (isRequesting(enableAvailRequesting, issuingRequesting, issuedRequesting, tab).value) return
    scope.launch {
        // Without a positive user id, the tab is emptied and marked as the last page without any
        // request. The in-flight and loading flags are never touched on this path.
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) {
            setList(enableAvailList, issuingList, issuedList, tab, emptyList())
            setLastPage(enableAvailLast, issuingLast, issuedLast, tab, true)
            return@launch
        }
        // Worked example: a refresh asks for page 1. If that page is not the last, the stored page
        // becomes 2, and the next load-more asks for page 2.
        val page = if (refresh) 1 else pageFor(enableAvailPage, issuingPage, issuedPage, tab)
        var shouldRetry = false
        setRequesting(enableAvailRequesting, issuingRequesting, issuedRequesting, tab, true)
        // Turns the indicator on only for a first attempt, so retries do not show it again.
        if (retryCount(enableAvailRetry, issuingRetry, issuedRetry, tab).intValue == 0) {
            setLoading(enableAvailLoading, issuingLoading, issuedLoading, tab, true)
        }
        // Resets the stored page before the request, so a refresh that fails leaves the tab at
        // page 1.
        if (refresh) setPage(enableAvailPage, issuingPage, issuedPage, tab, 1)
        try {
            // The tab value is sent as "type" together with the user id, page and page size.
            val res = fapiaoService.getFapiaoList(
                mapOf(
                    "userId" to userId,
                    "type" to tab,
                    "orderType" to "",
                    "currentPage" to page,
                    "pageSize" to FAPIAO_PAGE_SIZE
                )
            )
            // A 200 code, read from "code" or, failing that, from "status", counts as success.
            // Anything else falls into the retry branch.
            if (responseCode(res) == 200) {
                val response = asFapiaoListResult(res["data"])
                val next = response?.list ?: emptyList()
                // A refresh replaces the list outright. A load-more merges into the current list
                // so that repeated items are updated in place instead of added twice.
                val merged = if (refresh) next else mergeFapiaoItems(
                    currentList(enableAvailList, issuingList, issuedList, tab).value,
                    next
                )
                setList(enableAvailList, issuingList, issuedList, tab, merged)
                val pageInfo = response?.pageInfo ?: emptyMap()
                // The value read from "lastPage", or true, is passed as the fallback when
                // "isLastPage" is read. A response with neither key therefore stops paging.
                val isLast = pageInfo["isLastPage"].asBool(
                    pageInfo["lastPage"].asBool(true)
                )
                setLastPage(enableAvailLast, issuingLast, issuedLast, tab, isLast)
                // The page is advanced only while more pages remain. On the last page it stays
                // put, so another load-more would request the same page again.
                if (!isLast) setPage(enableAvailPage, issuingPage, issuedPage, tab, page + 1)
                // A success clears the failure count, so later failures get the full retry budget
                // again.
                setRetryCount(enableAvailRetry, issuingRetry, issuedRetry, tab, 0)
            } else if (
                retryCount(enableAvailRetry, issuingRetry, issuedRetry, tab).intValue < FAPIAO_MAX_RETRY_COUNT
            ) {
                shouldRetry = true
                setRetryCount(
                    enableAvailRetry,
                    issuingRetry,
                    issuedRetry,
                    tab,
                    retryCount(enableAvailRetry, issuingRetry, issuedRetry, tab).intValue + 1
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Other exceptions are logged and treated like a non-200 response: they are retried
            // while under the cap.
            fapiaoLogger.error("[PaymentFapiao] load list failed", error.message ?: "")
            if (
                retryCount(enableAvailRetry, issuingRetry, issuedRetry, tab).intValue < FAPIAO_MAX_RETRY_COUNT
            ) {
                shouldRetry = true
                setRetryCount(
                    enableAvailRetry,
                    issuingRetry,
                    issuedRetry,
                    tab,
                    retryCount(enableAvailRetry, issuingRetry, issuedRetry, tab).intValue + 1
                )
            }
        } finally {
            // Clearing the flags in finally means any outcome, including cancellation, unblocks
            // the next loadData call for this tab.
            setRequesting(enableAvailRequesting, issuingRequesting, issuedRequesting, tab, false)
            setLoading(enableAvailLoading, issuingLoading, issuedLoading, tab, false)
        }
        // Stops on success, and also stops on failure once the counter has reached the cap.
        if (!shouldRetry) return@launch
        delay(FAPIAO_RETRY_DELAY_MS)
        // Re-enters through the same entry point, with the same tab and refresh mode. The
        // in-flight guard has already been cleared by the finally block, so the retry is allowed
        // to start.
        loadData(
            scope = scope,
            enableAvailRequesting = enableAvailRequesting,
            issuingRequesting = issuingRequesting,
            issuedRequesting = issuedRequesting,
            enableAvailList = enableAvailList,
            issuingList = issuingList,
            issuedList = issuedList,
            enableAvailLast = enableAvailLast,
            issuingLast = issuingLast,
            issuedLast = issuedLast,
            enableAvailPage = enableAvailPage,
            issuingPage = issuingPage,
            issuedPage = issuedPage,
            enableAvailRetry = enableAvailRetry,
            issuingRetry = issuingRetry,
            issuedRetry = issuedRetry,
            enableAvailLoading = enableAvailLoading,
            issuingLoading = issuingLoading,
            issuedLoading = issuedLoading,
            tab = tab,
            refresh = refresh
        )
    }
}

/**
 * Walks the new items in order. A match replaces the existing entry in place but keeps its
 * selected flag, and an unmatched item is appended. Example: current [A(id 1, selected), B(id 2)]
 * with next [A'(id 1), C(id 3)] gives [A' selected, B, C].
 */
private fun mergeFapiaoItems(
    currentList: List<FapiaoItem>,
    nextList: List<FapiaoItem>
): List<FapiaoItem> {
    // With nothing loaded yet, the new page is returned as is.
    if (currentList.isEmpty()) return nextList
    val merged = currentList.toMutableList()
    nextList.forEach { next ->
        val index = merged.indexOfFirst { current -> sameFapiaoItem(current, next) }
        if (index >= 0) {
            merged[index] = next.copy(selected = merged[index].selected)
        } else {
            merged.add(next)
        }
    }
    return merged
}

/**
 * Compares by id when both ids are positive. Otherwise it compares by order number when both are
 * non-blank. Otherwise the items never match, so such items are always appended.
 */
private fun sameFapiaoItem(left: FapiaoItem, right: FapiaoItem): Boolean {
    if (left.id > 0 && right.id > 0) return left.id == right.id
    if (left.orderNumber.isNotBlank() && right.orderNumber.isNotBlank()) {
        return left.orderNumber == right.orderNumber
    }
    return false
}

/**
 * Accepts an already-built result unchanged or builds one from a map. It yields null when asMap
 * gives null, and loadData then treats that as an empty page with no page info.
 */
private fun asFapiaoListResult(value: Any?): GetFapiaoListResult? {
    if (value is GetFapiaoListResult) return value
    return value.asMap()?.let { GetFapiaoListResult(it) }
}

/**
 * The "status" value is passed as the fallback when "code" is read.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return response["code"].asInt(response["status"].asInt())
}
