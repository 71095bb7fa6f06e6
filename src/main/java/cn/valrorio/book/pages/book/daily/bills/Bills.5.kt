package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

/**
 * Detaches the observer when the effect leaves composition, so it no longer fires on resume for a
 * screen that is gone.
 */
internal class DailyBillsLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}

internal class DailyBillsEventDisposable(
    private val reloadEventId: String,
    private val dailyReloadEventId: String,
    private val refreshEventId: String,
    private val addEventId: String,
    private val updateEventId: String,
    private val deleteEventId: String,
    private val routeFinishedEventId: String,
    private val bookId: Long,
    private val dateKey: String,
    private val filter: DailyFilterParams,
    private val selectedItem: MutableState<DailyItemData?>,
    private val listState: LazyListState,
    private val reloadKey: MutableState<Int>,
    private val totalCount: MutableState<Int>,
    private val sortKey: MutableState<String>,
    private val filterVisible: MutableState<Boolean>,
    private val dailyItems: MutableState<List<DailyItemData>>,
    private val page: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.remove(reloadEventId)
        EventUtil.remove(dailyReloadEventId)
        EventUtil.remove(refreshEventId)
        EventUtil.remove(addEventId)
        EventUtil.remove(updateEventId)
        EventUtil.remove(deleteEventId)
        EventUtil.remove(routeFinishedEventId)
        // Listeners are removed before the snapshot is saved, so no event handler can change these
        // states while they are being read. Every value is read at disposal time, so the store
        // receives the latest list, page count, scroll position and selection. The lifecycle
        // observer clears this record later if a return is still pending.
        DailyBillsReturnStateStore.save(
            bookId = bookId,
            dateKey = dateKey,
            filter = filter,
            selectedBillId = selectedItem.value?.id,
            scrollIndex = listState.firstVisibleItemIndex,
            scrollOffset = listState.firstVisibleItemScrollOffset,
            reloadKey = reloadKey.value,
            total = totalCount.value,
            sortKey = sortKey.value,
            filterVisible = filterVisible.value,
            items = dailyItems.value,
            pageCount = page.intValue
        )
    }
}

/**
 * The observer is attached for as long as the returned result lives. Its dispose is the only place
 * it is removed.
 */
internal fun dailyBillsLifecycleEffect(
    owner: LifecycleOwner,
    bookId: Long,
    dateKey: String,
    returnPending: MutableState<Boolean>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // Clears the saved return state only on a resume that follows a pending return. The flag is
    // reset first, so later resumes leave any newly saved record alone.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && returnPending.value) {
            returnPending.value = false
            DailyBillsReturnStateStore.clear(bookId, dateKey)
        }
    }
    owner.lifecycle.addObserver(observer)
    return DailyBillsLifecycleDisposable(owner, observer)
}

internal fun dailyBillsEventEffect(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>,
    showEmptyTip: MutableState<Boolean>,
    page: MutableIntState,
    sortKey: MutableState<String>,
    filterVisible: MutableState<Boolean>,
    dailyItems: MutableState<List<DailyItemData>>,
    nextPage: MutableIntState,
    transitionRequestId: MutableLongState,
    transitionName: MutableState<String>,
    bookId: Long,
    dateKey: String,
    filter: DailyFilterParams,
    selectedItem: MutableState<DailyItemData?>,
    listState: LazyListState,
    reloadKey: MutableState<Int>,
    totalCount: MutableState<Int>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    val reloadEventId = EventUtil.on("daily.bills.reload") {
        loadFirstPage(scope, loading, hasMoreFlag, showEmptyTip, page, sortKey, filterVisible, dailyItems, nextPage)
    }

    val dailyReloadEventId = EventUtil.on("book.daily.reload") {
        // Same first-page load as "daily.bills.reload", but with LoadMode.DIALOG instead of the
        // default mode.
        loadFirstPage(scope, loading, hasMoreFlag, showEmptyTip, page, sortKey, filterVisible, dailyItems, nextPage, LoadMode.DIALOG)
    }

    val refreshEventId = EventUtil.on("book.daily.refresh") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }

    // Adding, updating and deleting a bill all share the refresh handler, so each one reloads
    // through refreshCurrent rather than loadFirstPage.
    val addEventId = EventUtil.on("book.daily.bill.add") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }
    val updateEventId = EventUtil.on("book.daily.bill.upt") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }
    val deleteEventId = EventUtil.on("book.daily.bill.del") {
        refreshCurrent(scope, loading, showEmptyTip, hasMoreFlag, page, sortKey, filterVisible, dailyItems, nextPage)
    }

    val routeFinishedEventId = EventUtil.on("main.routeTransition.finished") { payload ->
        val requestId = dailyBillsTransitionRequestId(payload)
        // Zero means no transition is being tracked. Matching the stored id makes a finished event
        // from another transition leave the name alone. Resetting the id to zero makes a repeated
        // event a no-op.
        if (requestId != 0L && requestId == transitionRequestId.longValue) {
            transitionName.value = ""
            transitionRequestId.longValue = 0L
        }
    }

    // Each id captured above is handed over here, so every EventUtil.on registration in this
    // function has exactly one matching EventUtil.remove in dispose. A new listener must be added
    // in both places.
    return DailyBillsEventDisposable(
        reloadEventId,
        dailyReloadEventId,
        refreshEventId,
        addEventId,
        updateEventId,
        deleteEventId,
        routeFinishedEventId,
        bookId,
        dateKey,
        filter,
        selectedItem,
        listState,
        reloadKey,
        totalCount,
        sortKey,
        filterVisible,
        dailyItems,
        page
    )
}

/**
 * Identical to loadFirstPage except that the mode is fixed to LoadMode.REFRESH.
 */
internal fun refreshFirstPage(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>,
    showEmptyTip: MutableState<Boolean>,
    page: MutableIntState,
    sortKey: MutableState<String>,
    filterVisible: MutableState<Boolean>,
    dailyItems: MutableState<List<DailyItemData>>,
    nextPage: MutableIntState
) {
    loadFirstPage(
        scope = scope,
        loading = loading,
        hasMoreFlag = hasMoreFlag,
        showEmptyTip = showEmptyTip,
        page = page,
        sortKey = sortKey,
        filterVisible = filterVisible,
        dailyItems = dailyItems,
        nextPage = nextPage,
        mode = LoadMode.REFRESH
    )
}

@Composable
internal fun BoxScope.dailyBillsRefresherContent(
    listState: LazyListState,
    bookId: Long,
    dateKey: String,
    filter: DailyFilterParams,
    filterVisible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    refreshing: State<Boolean>,
    controller: LabelPickerController,
    scope: CoroutineScope,
    sortKey: MutableState<String>,
    page: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    totalCount: MutableState<Int>,
    nextPage: MutableIntState,
    transitionName: MutableState<String>,
    selectedItem: MutableState<DailyItemData?>,
    showEmptyTip: MutableState<Boolean>,
    reloadKey: MutableState<Int>,
    transitionRequestId: MutableLongState,
    loadingMore: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>,
    showScrollTop: State<Boolean>
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
            state = listState
        ) {
            dailyBillsItems(
                bookId = bookId,
                dateKey = dateKey,
                filter = filter,
                filterVisible = filterVisible,
                loading = loading,
                listState = listState,
                refreshing = refreshing,
                controller = controller,
                sortKey = sortKey,
                page = page,
                dailyItems = dailyItems,
                totalCount = totalCount,
                nextPage = nextPage,
                transitionName = transitionName,
                selectedItem = selectedItem,
                showEmptyTip = showEmptyTip,
                scope = scope,
                reloadKey = reloadKey,
                transitionRequestId = transitionRequestId,
                loadingMore = loadingMore,
                hasMoreFlag = hasMoreFlag
            )
        }

        // Shown only when the scroll state allows it and there is at least one bill. An empty list
        // never gets the button, even if it is scrolled.
        if (showScrollTop.shouldShowScrollTop() && dailyItems.dailyItemsOf().isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 90.dp)
                    .size(45.dp)
                    .clip(RoundedCornerShape(45.dp))
                    .clickable { listState.scrollToTop(scope) },
                contentScale = ContentScale.Fit
            )
        }
    }
}

private fun LazyListScope.dailyBillsItems(
    bookId: Long,
    dateKey: String,
    filter: DailyFilterParams,
    filterVisible: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    listState: LazyListState,
    refreshing: State<Boolean>,
    controller: LabelPickerController,
    sortKey: MutableState<String>,
    page: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    totalCount: MutableState<Int>,
    nextPage: MutableIntState,
    transitionName: MutableState<String>,
    selectedItem: MutableState<DailyItemData?>,
    showEmptyTip: MutableState<Boolean>,
    scope: CoroutineScope,
    reloadKey: MutableState<Int>,
    transitionRequestId: MutableLongState,
    loadingMore: MutableState<Boolean>,
    hasMoreFlag: MutableState<Boolean>
) {
    // The header, empty and load-more keys are fixed strings. LazyColumn requires keys to be
    // unique, so dailyItemKey must never return one of them.
    item(key = "daily_bills_header") {
        dailyBillsHeader(
            bookId = bookId,
            dateKey = dateKey,
            filter = filter,
            filterVisible = filterVisible,
            loading = loading,
            listState = listState,
            refreshing = refreshing,
            controller = controller,
            sortKey = sortKey,
            page = page,
            dailyItems = dailyItems,
            totalCount = totalCount,
            nextPage = nextPage,
            transitionName = transitionName,
            selectedItem = selectedItem
        )
    }

    // With no bills, the list is just the header plus the empty tip. The load-more footer is not
    // added, so no further page is requested.
    if (dailyItems.dailyItemsOf().isEmpty()) {
        item(key = "daily_bills_empty") {
            showEmptyTip.emptyBillsItem()
        }
    } else {
        // The list is read once, so the item count, the key lambda and the item content all refer
        // to the same snapshot, even if dailyItems changes mid-build.
        val list = dailyItems.dailyItemsOf()
        items(
            count = list.size,
            key = { index -> list.dailyItemKey(index) },
            itemContent = list.dailyItemContent(
                bookId = bookId,
                dateKey = dateKey,
                transitionName = transitionName,
                scope = scope,
                loading = loading,
                totalCount = totalCount,
                nextPage = nextPage,
                dailyItems = dailyItems,
                filter = filter,
                filterVisible = filterVisible,
                listState = listState,
                refreshing = refreshing,
                sortKey = sortKey,
                reloadKey = reloadKey,
                transitionRequestId = transitionRequestId
            )
        )

        // Placed after the last bill, so it only composes once the user has scrolled past every
        // loaded item.
        item(key = "daily_bills_load_more") {
            loadingMore.loadMoreItem(
                scope = scope,
                totalCount = totalCount,
                showEmptyTip = showEmptyTip,
                hasMoreFlag = hasMoreFlag,
                nextPage = nextPage,
                dailyItems = dailyItems
            )
        }
    }
}
