/*
 * Shows a paged list of battery replacement records for a book, with navigation bars, a person
 * filter, a search bar, pull-to-refresh and a footer that appears when the list is scrolled to its
 * end. ReportRecordsBattery owns all state and passes the same set of holders to reloadRecords and
 * loadMoreRecords. Reloads start on entry, on the "records.reload" event, when the contact
 * selector reports a person through a per-book event, on search submit and on pull-to-refresh. A
 * snapshotFlow over the list's scroll offset clears focus on large scrolls and loads the next page
 * at the bottom. Rows are built by RecordsListContent and buildRecordsList, and a
 * route-transition-finished event clears the pending route label; three previews show the battery
 * layout and empty state.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.discover.R
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Scaffold
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import kotlin.math.absoluteValue
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.utils.FormatUtil
import coil.compose.AsyncImage
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("DiscoverReportRecordsBattery")

/**
 * A bookId of 0 adds a map layer and an extra navigation bar; every reload path below passes the
 * same bookId, person, search and paging holders.
 */
@Composable
fun ReportRecordsBattery(
    bookId: Long,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    // The initial person has id 0, which acts as the unfiltered default until the selector event
    // replaces it.
    val selectedPerson = remember { mutableStateOf(BatteryPerson(0, "全部员工")) }
    val recordsState = remember { mutableStateOf<List<BatteryReportItem>>(emptyList()) }
    // Paging starts at 1, and pageCount (15) is handed to both the reload and the load-more call
    // as the page size.
    val pageIndex = remember { mutableIntStateOf(1) }
    val pageCount = remember { mutableIntStateOf(15) }
    val searchValue = remember { mutableStateOf("") }
    val footerVisible = remember { mutableStateOf(false) }
    // Zero means no route transition is pending for the route label.
    val routeRequestId = remember { mutableLongStateOf(0L) }
    val routeText = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scrollState = rememberScrollState()
    val insets = rememberSafeDrawPadding()
    // Bundles the reload arguments so the entry effect can start a reload with one call.
    val reloadOnEntry = {
        reloadRecords(
            recordsState = recordsState,
            pageIndex = pageIndex,
            scope = scope,
            loading = loading,
            hasMore = hasMore,
            pageCount = pageCount,
            bookId = bookId,
            person = selectedPerson,
            search = searchValue,
            footerVisible = footerVisible,
        )
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        reloadOnEntry()
    }

    // Because the keys include the page, search text, person id and footer flag, any change to
    // them disposes the three subscriptions and registers them again with fresh closures.
    DisposableEffect(bookId, recordsState, pageIndex.intValue, searchValue.value, selectedPerson.value.id, footerVisible.value) {
        // The name includes bookId and matches the "event" value passed to the contact selector
        // below, so this screen listens only for its own book's selection.
        val personEvent = "records.person$bookId"
        val reloadSubscription = EventUtil.on("records.reload") {
            reloadRecords(
                recordsState = recordsState,
                pageIndex = pageIndex,
                scope = scope,
                loading = loading,
                hasMore = hasMore,
                pageCount = pageCount,
                bookId = bookId,
                person = selectedPerson,
                search = searchValue,
                footerVisible = footerVisible,
            )
        }
        // The new person is stored before reloading, so the reload reads the chosen person from
        // selectedPerson.
        val personSubscription = EventUtil.on(personEvent) { data ->
            selectedPerson.value = data.toBatteryPerson()
            reloadRecords(
                recordsState = recordsState,
                pageIndex = pageIndex,
                scope = scope,
                loading = loading,
                hasMore = hasMore,
                pageCount = pageCount,
                bookId = bookId,
                person = selectedPerson,
                search = searchValue,
                footerVisible = footerVisible,
            )
        }
        // Clears the pending route label once the matching route transition has finished.
        val routeTransitionSubscription = EventUtil.on("main.routeTransition.finished") { payload ->
            val data = payload.asMap()
            val requestId = data?.get("__routeTransitionRequestId").asLong()
            // Zero ids are ignored; only the event for the pending request clears the label and
            // resets the id to idle.
            if (requestId != 0L && requestId == routeRequestId.longValue) {
                routeText.value = ""
                routeRequestId.longValue = 0L
            }
        }
        // Each off call passes both the event name and the subscription, matching the three on
        // calls above.
        onDispose {
            EventUtil.off("records.reload", reloadSubscription)
            EventUtil.off(personEvent, personSubscription)
            EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        }
    }

    // The collector restarts when loading, hasMore or the footer flag change, and lastValue is
    // reset to the current offset, so distances are measured from that restart.
    LaunchedEffect(scrollState, listState, loading.value, hasMore.value, footerVisible.value) {
        var lastValue = listState.firstVisibleItemScrollOffset
        snapshotFlow { listState.firstVisibleItemScrollOffset }.collect { value ->
            val distance = value - lastValue
            // A scroll step larger than loadingConsumeThreshold clears focus, which hides the
            // keyboard, unless the footer is already showing.
            if (distance.absoluteValue > loadingConsumeThreshold && !footerVisible.value) {
                focusManager.clearFocus()
            }
            lastValue = value

            val layoutInfo = listState.layoutInfo
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
            val totalItems = layoutInfo.totalItemsCount
            // At bottom means the last visible row is the final item and its bottom edge is within
            // the viewport, e.g. 20 items with row 19 at offset 600 and size 100 against a
            // viewport end of 720 gives 700 <= 720; an empty list has no visible row, so null
            // never equals -1.
            val atBottom = lastVisible?.index == totalItems - 1 &&
                    (lastVisible.offset + lastVisible.size <= layoutInfo.viewportEndOffset)
            // Besides being at the bottom, the list must be scrolled into its first item or have
            // moved more than loadingVisibleThreshold, so a short list that fits on screen does
            // not show the footer at rest.
            if (atBottom && (value > 0 || distance.absoluteValue > loadingVisibleThreshold)) {
                footerVisible.value = true
                // Loading more only when idle and more pages exist stops overlapping requests and
                // requests past the end.
                if (!loading.value && hasMore.value) {
                    loadMoreRecords(
                        recordsState = recordsState,
                        pageIndex = pageIndex,
                        scope = scope,
                        loading = loading,
                        hasMore = hasMore,
                        pageCount = pageCount,
                        bookId = bookId,
                        person = selectedPerson,
                        search = searchValue,
                        footerVisible = footerVisible,
                    )
                }
            } else if (footerVisible.value && (distance.absoluteValue <= loadingDisappearThreshold || loading.value || hasMore.value)) {
                // When not at the bottom, a visible footer is hidden on a small movement, while
                // loading, or while more pages remain.
                footerVisible.value = false
            }
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .semantics { contentDescription = "battery_report_records_page" },
    ) {
        // The bottom safe-area padding keeps the list and the loading overlay above the system
        // bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = insets.bottom)
        ) {
            // With no book selected, the map layer is drawn first, so the columns below draw over
            // it.
            if (bookId == 0L) {
                BatteryMapLayer("map", onNavigate)
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    if (bookId == 0L) {
                        CommonNavBar(title = "电池更换查询", onBack = onBack)
                    }
                    // The right-hand action opens the create flow through openRecordsCreate with
                    // the current bookId.
                    CommonNavBar(
                        modifier = Modifier.background(color = colorResource(R.color.gray)),
                        title = "电池更换记录",
                        onNavigate = {
                            openRecordsCreate(
                                context = context,
                                bookId = bookId,
                                onNavigate = onNavigate,
                            )
                        },
                        rightContent = "添   加",
                        backIcon = R.mipmap.battery_records_back,
                        rightColor = R.color.color_0078D7,
                    )
                    // Person taps open the contact selector with the current person and the
                    // per-book event name; filter taps fire "records-index" with index 0; typing
                    // only stores the text, and the list reloads on submit.
                    BatteryFilterBar(
                        bookId = bookId,
                        search = searchValue.value,
                        onPersonClick = {
                            onNavigate(
                                "pages/book/common/selector_contact/selector_contact",
                                mapOf(
                                    "title" to "选择查询人",
                                    "itemList" to emptyList<Any>(),
                                    "item" to selectedPerson.value.toRouteMap(),
                                    "event" to "records.person$bookId",
                                    "bookId" to bookId,
                                ),
                            )
                        },
                        onFilterClick = {
                            EventUtil.fire("records-index", mapOf("index" to 0))
                        },
                        onSearchChange = { value ->
                            searchValue.value = value
                        },
                        onSearchSubmit = {
                            reloadRecords(
                                recordsState = recordsState,
                                pageIndex = pageIndex,
                                scope = scope,
                                loading = loading,
                                hasMore = hasMore,
                                pageCount = pageCount,
                                bookId = bookId,
                                person = selectedPerson,
                                search = searchValue,
                                footerVisible = footerVisible,
                            )
                            scope.launch {
                                // The scroll to top is launched separately, so it does not wait
                                // for the reload to finish.
                                scrollRecordsToTop(listState)
                            }
                        },
                    )
                }

                // Pull-to-refresh is the only reload path here that passes refresh = true.
                Refresher(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    order = Order.RIGHT,
                    onRefresh = {
                        reloadRecords(
                            recordsState = recordsState,
                            pageIndex = pageIndex,
                            scope = scope,
                            loading = loading,
                            hasMore = hasMore,
                            pageCount = pageCount,
                            bookId = bookId,
                            person = selectedPerson,
                            search = searchValue,
                            footerVisible = footerVisible,
                            refresh = true,
                        )
                    },
                ) {
                    RecordsListContent(
                        bottomPadding = insets.bottom,
                        listState = listState,
                        recordsState = recordsState,
                        bookId = bookId,
                        scope = scope,
                        onPersonClick = onNavigate,
                        footerVisible = footerVisible,
                        routeText = routeText,
                        routeRequestId = routeRequestId,
                    )
                }
            }

            // Drawn last in the Box, so the loading overlay sits above the list while loading is
            // true.
            FloatLoading(isShow = loading.value)
        }
    }
}

@Composable
private fun BoxScope.RecordsListContent(
    bottomPadding: Dp,
    listState: LazyListState,
    recordsState: MutableState<List<BatteryReportItem>>,
    bookId: Long,
    scope: CoroutineScope,
    onPersonClick: (String, Map<String, Any?>) -> Unit,
    footerVisible: MutableState<Boolean>,
    routeText: MutableState<String>,
    routeRequestId: MutableLongState,
) {
    // The lambda reads recordsState.value only when LazyColumn runs it, so new records appear
    // without the lambda being rebuilt; routeText and routeRequestId are holder objects, so writes
    // through them reach the screen's state.
    val content: LazyListScope.() -> Unit = remember(recordsState, bookId, scope, onPersonClick, footerVisible) {
        {
            buildRecordsList(
                recordsState = recordsState,
                bookId = bookId,
                scope = scope,
                onPersonClick = onPersonClick,
                routeText = routeText,
                routeRequestId = routeRequestId,
                footerVisible = footerVisible,
            )
        }
    }
    // Only bottom padding is applied, taken from the safe-area inset.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            bottom = bottomPadding
        ),
        content = content,
    )
}

private fun LazyListScope.buildRecordsList(
    recordsState: MutableState<List<BatteryReportItem>>,
    bookId: Long,
    scope: CoroutineScope,
    onPersonClick: (String, Map<String, Any?>) -> Unit,
    routeText: MutableState<String>,
    routeRequestId: MutableLongState,
    footerVisible: MutableState<Boolean>,
) {
    // The list is read once so the count, the key lambda and each row index into the same
    // snapshot, even if the state changes while rows are being built.
    val items = recordsState.value
    items(
        count = items.size,
        key = { index -> items[index].stableKey },
    ) { index ->
        RecordItem(
            data = items[index],
            bookId = bookId,
            scope = scope,
            onPersonClick = onPersonClick,
            onRouteLabelChange = { label ->
                routeText.value = label
            },
            onRouteIdChange = { requestId ->
                routeRequestId.longValue = requestId
            },
        )
    }

    // The footer row is added only when records exist, so an empty list shows no footer even if
    // footerVisible is true.
    if (recordsState.value.isNotEmpty()) {
        item(key = "battery_footer") {
            BatteryFooter(visible = footerVisible.value)
        }
    }
}

/**
 * Previews with both labels filled, with an empty sub label, and the empty state let the three
 * layouts be checked side by side.
 */
@Preview
@Composable
private fun DemoBatteryA(modifier: Modifier = Modifier) {
    val demo = BatteryUiModel(
        majorPercentage = 0.7f,
        subPercentage = 0.3f,
        instantUpdateTime = "2 months ago",
        instantMajorLabel = "Low: 25%",
        instantSubLabel = "Last update periodic: 30%",
        rangeMajorLabel = "Low: 35 - High: 60%"
    )
    BatteryLayout(ui = demo, modifier = modifier)
}

@Preview
@Composable
private fun DemoBatteryB(modifier: Modifier = Modifier) {
    val demo = BatteryUiModel(
        majorPercentage = 0.7f,
        subPercentage = 0.3f,
        instantUpdateTime = "2 months ago",
        instantMajorLabel = "Low: 25%",
        instantSubLabel = "",
        rangeMajorLabel = "Low: 31 - High: 60%"
    )
    BatteryLayout(ui = demo, modifier = modifier)
}

@Preview
@Composable
private fun DemoBatteryC(modifier: Modifier = Modifier) {
    BatteryEmpty(modifier = modifier)
}
