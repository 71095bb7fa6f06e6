/*
 * Holds the observable UI state of a bill list page. Most values are private Compose snapshot
 * states behind plain public properties, so a composable that reads one recomposes when it is
 * written. Bills live in a snapshot list that is mirrored into a paged data source, keyed by book
 * and bill id. `patchBillList` updates rows in place when the id order is unchanged and falls back
 * to a full replace otherwise. The plain fields near the end hold scroll, job and timing
 * bookkeeping that Compose does not observe.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.StockData
import cn.valrorio.common.models.StockTotalData
import cn.valrorio.common.services.bookManagerService

import kotlinx.coroutines.Job

class StockPageState {
    private var initializedState by mutableStateOf(false)
    var initialized: Boolean
        get() = initializedState
        set(value) {
            initializedState = value
        }

    private var firstPageLoadedSuccessfullyState by mutableStateOf(false)
    var firstPageLoadedSuccessfully: Boolean
        get() = firstPageLoadedSuccessfullyState
        set(value) {
            firstPageLoadedSuccessfullyState = value
        }

    private var loadedBookIdState by mutableLongStateOf(0L)
    var loadedBookId: Long
        get() = loadedBookIdState
        set(value) {
            loadedBookIdState = value
        }

    /**
     * The scroll position fields are ordinary `Int`s, so writing them on every scroll never
     * triggers recomposition.
     */
    var firstVisibleItemIndex: Int = 0

    var firstVisibleItemScrollOffset: Int = 0

    private var bigPicResolvedState by mutableStateOf(false)
    var bigPicResolved: Boolean
        get() = bigPicResolvedState
        set(value) {
            bigPicResolvedState = value
        }

    val billList: SnapshotStateList<Bill> = mutableStateListOf<Bill>()

    /**
     * Loads in pages of 10 and is kept in step with `billList` through `synchronizeLoadedItems`,
     * using `shakeKey` as the item key.
     */
    val smoothList = SmoothPagedListDataSource<Bill>(pageSize = 10)

    /**
     * Clears the list and then refills it. When `synchronizeSmoothList` is false, `smoothList`
     * keeps its old items until a later sync.
     */
    fun replaceBillList(items: List<Bill>, synchronizeSmoothList: Boolean = true) {
        billList.clear()
        billList.addAll(items)
        if (synchronizeSmoothList) {
            smoothList.synchronizeLoadedItems(items, ::shakeKey)
        }
    }

    /**
     * Writes rows in place only when both lists hold the same book and bill ids in the same order.
     * For example, `[(1,5),(1,6)]` patched with `[(1,5)',(1,6)]` rewrites only index 0, while a
     * reorder to `[(1,6),(1,5)]` or a size change causes a full replace.
     */
    fun patchBillList(items: List<Bill>) {
        if (
            billList.size != items.size ||
            billList.indices.any { index -> !sameStockIdentity(billList[index], items[index]) }
        ) {
            replaceBillList(items)
            return
        }
        // Skipping equal items means the list reports changes only for rows that really changed.
        items.forEachIndexed { index, item ->
            if (billList[index] != item) billList[index] = item
        }
        // Runs even when no row differed, so `smoothList` is resynchronized on every patch.
        smoothList.synchronizeLoadedItems(items, ::shakeKey)
    }

    private var refreshingState by mutableStateOf(false)
    var refreshing: Boolean
        get() = refreshingState
        set(value) {
            refreshingState = value
        }

    private var loadingState by mutableStateOf(false)
    var loading: Boolean
        get() = loadingState
        set(value) {
            loadingState = value
        }

    // 是否正在搜索
    private var searchingState by mutableStateOf(false)
    var searching: Boolean
        get() = searchingState
        set(value) {
            searchingState = value
        }

    private var bigPicState by mutableStateOf(true)
    var bigPic: Boolean
        get() = bigPicState
        set(value) {
            bigPicState = value
        }

    // 返回时递增，通知列表播放返回抖动动画。
    private var itemReturnShakeTickState by mutableLongStateOf(0L)
    var itemReturnShakeTick: Long
        get() = itemReturnShakeTickState
        set(value) {
            itemReturnShakeTickState = value
        }

    /**
     * A separate counter from `itemReturnShakeTick`; both start at 0.
     */
    private var consumedReturnShakeTickState by mutableLongStateOf(0L)
    var consumedReturnShakeTick: Long
        get() = consumedReturnShakeTickState
        set(value) {
            consumedReturnShakeTickState = value
        }

    private var returnShakeRunningState by mutableStateOf(false)
    var returnShakeRunning: Boolean
        get() = returnShakeRunningState
        set(value) {
            returnShakeRunningState = value
        }

    private var pendingShakeKeyState by mutableStateOf("")
    var pendingShakeKey: String
        get() = pendingShakeKeyState
        set(value) {
            pendingShakeKeyState = value
        }

    private var navigationPressedKeyState by mutableStateOf("")
    var navigationPressedKey: String
        get() = navigationPressedKeyState
        set(value) {
            navigationPressedKeyState = value
        }

    private var navigationTransitionRequestIdState by mutableLongStateOf(0L)
    var navigationTransitionRequestId: Long
        get() = navigationTransitionRequestIdState
        set(value) {
            navigationTransitionRequestIdState = value
        }

    private var stockDataState by mutableStateOf(StockData())
    var stockData: StockData
        get() = stockDataState
        set(value) {
            stockDataState = value
        }

    private var stockTotalDataState by mutableStateOf(StockTotalData())
    var stockTotalData: StockTotalData
        get() = stockTotalDataState
        set(value) {
            stockTotalDataState = value
        }

    private var pendingReloadTagState by mutableStateOf<String?>(null)
    var pendingReloadTag: String?
        get() = pendingReloadTagState
        set(value) {
            pendingReloadTagState = value
        }

    /**
     * Read once from `bookManagerService` when this state is built. Later changes to the book's
     * role show up only if this property is set.
     */
    private var bookRoleState by mutableStateOf(bookManagerService.book.bookRole)
    var bookRole: String
        get() = bookRoleState
        set(value) {
            bookRoleState = value
        }

    // 筛选条件变化时递增的刷新信号。
    private var filterRefreshSignalState by mutableLongStateOf(0L)
    var filterRefreshSignal: Long
        get() = filterRefreshSignalState
        set(value) {
            filterRefreshSignalState = value
        }

    // 最近一次处理过的首页刷新信号。
    private var lastHomeReloadSignalState by mutableLongStateOf(0L)
    var lastHomeReloadSignal: Long
        get() = lastHomeReloadSignalState
        set(value) {
            lastHomeReloadSignalState = value
        }

    // 按 id 缓存的单据列表
    val billListCache: SnapshotStateMap<Long, List<Bill>> = mutableStateMapOf<Long, List<Bill>>()

    // 提示/看板/PC在线状态的子状态。
    val bookTipsState = BookTipsState()
    val boardState = BookBoardState()
    val pcOnlineStatusState = PCOnLineStatusState()

    /**
     * This field and the ones after it are ordinary fields rather than snapshot state, so changing
     * them does not recompose anything.
     */
    var firstLoadRetryJob: Job? = null

    var statisticsRetryJob: Job? = null

    var loadGeneration: Long = 0L

    var previousScrollOffset = 0

    var lastScrollToTopSignal = 0L

    var reloadAfterAppResume = false

    var barAnimUntil = 0L

}

/**
 * Builds a string from the book id and the bill id, so book 3 with bill 42 gives `"3_42"`.
 */
private fun shakeKey(bill: Bill): Any = "${bill.bookId}_${bill.billId}"

/**
 * Compares ids only, so a bill whose other fields changed still counts as the same item and is
 * patched in place.
 */
private fun sameStockIdentity(old: Bill, new: Bill): Boolean = old.bookId == new.bookId && old.billId == new.billId
