/*
 * Holds the home page's UI state, with most values kept in Compose snapshot state behind plain
 * properties so that reads during composition subscribe the reader. The starting values come from
 * bookManagerService, booksetManagerService and readBookBoolean/readBookFloat, each read once when
 * the object is built. A few fields are ordinary vars, so changing them never triggers
 * recomposition. The per-tab DailyPageState, StockPageState and SoldPageState objects are owned
 * here, and resetListPositionsForMainTabEntry zeroes their saved list positions.
 */
package cn.valrorio.book.pages.home

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.book.pages.home.components.BookMenusState
import cn.valrorio.book.pages.home.components.DailyPageState
import cn.valrorio.book.pages.home.components.PCOnLineStatusState
import cn.valrorio.book.pages.home.components.SoldPageState
import cn.valrorio.book.pages.home.components.StockPageState
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import kotlinx.coroutines.Job

class BookPageState {
    /**
     * Tab 0 when bookManagerService.showBookset is true, otherwise tab 2. The choice is made once,
     * at construction.
     */
    private val currentTabIndexState = mutableStateOf(if (bookManagerService.showBookset) 0 else 2)

    /**
     * Copies the manager's current book id at construction. Later changes in the manager reach
     * this value only when the currentBookId property is set.
     */
    private val currentBookIdState = mutableLongStateOf(bookManagerService.currentBookId)

    /**
     * The signal holders all start at 0 and carry nothing but their number. Any change of value is
     * what a composition reading the matching property reacts to.
     */
    private val cashbookHomeReloadSignalState = mutableLongStateOf(0L)

    private val cashbookHomeEntrySignalState = mutableLongStateOf(0L)

    private val cashbookPermissionRefreshSignalState = mutableLongStateOf(0L)

    private val cashbookItemReturnShakeSignalState = mutableLongStateOf(0L)

    private val dailyScrollToTopSignalState = mutableLongStateOf(0L)

    private val stockScrollToTopSignalState = mutableLongStateOf(0L)

    private val soldScrollToTopSignalState = mutableLongStateOf(0L)

    private val booksetSwitchSignalState = mutableLongStateOf(0L)

    /**
     * Seeded from booksetManagerService.currentBsId, read once at construction.
     */
    private val currentBooksetIdState = mutableLongStateOf(booksetManagerService.currentBsId)

    private val showPageBarState = mutableStateOf(true)

    /**
     * Starting flags use readBookBoolean with the defaults shown. The setters below change only
     * this in-memory state.
     */
    private val pcOnlineStatusState = mutableStateOf(readBookBoolean("pcOnlineStatus", false))

    private val qFormatStatusState = mutableStateOf(readBookBoolean("qFormatStatus", false))

    private val bigPicStatusState = mutableStateOf(readBookBoolean("bigPicStatus", true))

    /**
     * Defaults to 0f when no stored value is found by readBookFloat.
     */
    private val safeAreaBottomState = mutableStateOf(readBookFloat("safeAreaBottom", 0f))

    private val permissionRefreshRunningState = mutableStateOf(false)

    private val permissionLoadedSuccessfullyState = mutableStateOf(false)

    /**
     * Snapshot-backed, unlike lastItemReturnShakeAt and the other plain timestamp fields, so
     * updating it can recompose readers.
     */
    private val lastPermissionRefreshAtState = mutableLongStateOf(0L)

    /**
     * Each property forwards to its private state holder, so reads in composition are tracked and
     * writes schedule recomposition of those readers.
     */
    var currentTabIndex get() = currentTabIndexState.value
        set(value) { currentTabIndexState.value = value }

    var currentBookId get() = currentBookIdState.longValue
        set(value) { currentBookIdState.longValue = value }

    var cashbookHomeReloadSignal get() = cashbookHomeReloadSignalState.longValue
        set(value) { cashbookHomeReloadSignalState.longValue = value }

    var cashbookHomeEntrySignal get() = cashbookHomeEntrySignalState.longValue
        set(value) { cashbookHomeEntrySignalState.longValue = value }

    var cashbookPermissionRefreshSignal get() = cashbookPermissionRefreshSignalState.longValue
        set(value) { cashbookPermissionRefreshSignalState.longValue = value }

    var cashbookItemReturnShakeSignal get() = cashbookItemReturnShakeSignalState.longValue
        set(value) { cashbookItemReturnShakeSignalState.longValue = value }

    /**
     * Plain field, not snapshot state, so writing it causes no recomposition.
     */
    var lastItemReturnShakeAt = 0L

    var dailyScrollToTopSignal get() = dailyScrollToTopSignalState.longValue
        set(value) { dailyScrollToTopSignalState.longValue = value }

    var stockScrollToTopSignal get() = stockScrollToTopSignalState.longValue
        set(value) { stockScrollToTopSignalState.longValue = value }

    var soldScrollToTopSignal get() = soldScrollToTopSignalState.longValue
        set(value) { soldScrollToTopSignalState.longValue = value }

    var booksetSwitchSignal get() = booksetSwitchSignalState.longValue
        set(value) { booksetSwitchSignalState.longValue = value }

    var currentBooksetId get() = currentBooksetIdState.longValue
        set(value) { currentBooksetIdState.longValue = value }

    var showPageBar get() = showPageBarState.value
        set(value) { showPageBarState.value = value }

    var pcOnlineStatus get() = pcOnlineStatusState.value
        set(value) { pcOnlineStatusState.value = value }

    var qFormatStatus get() = qFormatStatusState.value
        set(value) { qFormatStatusState.value = value }

    var bigPicStatus get() = bigPicStatusState.value
        set(value) { bigPicStatusState.value = value }

    val dailyPageState = DailyPageState()

    val stockPageState = StockPageState()

    val soldPageState = SoldPageState()

    val bookMenusState = BookMenusState()

    val booksetPcOnlineStatusState = PCOnLineStatusState()

    var safeAreaBottom get() = safeAreaBottomState.value
        set(value) { safeAreaBottomState.value = value }

    var permissionRefreshRunning get() = permissionRefreshRunningState.value
        set(value) { permissionRefreshRunningState.value = value }

    var permissionLoadedSuccessfully get() = permissionLoadedSuccessfullyState.value
        set(value) { permissionLoadedSuccessfullyState.value = value }

    /**
     * permissionRefreshPending and its reason are plain fields, outside snapshot state.
     */
    var permissionRefreshPending = false

    var permissionRefreshPendingReason: String = ""

    /**
     * retryPermissionRefresh sets this to null after its delay, once it has confirmed the book is
     * unchanged, and before it starts the next attempt.
     */
    var permissionRetryJob: Job? = null

    var pageBarPulling = false

    /**
     * Plain flags that composition does not observe.
     */
    var resetStockFiltersOnNextQuickNavigation = false

    var resetSoldFiltersOnNextQuickNavigation = false

    /**
     * A timestamp that defaults to 0. As a plain field, changing it triggers no recomposition.
     */
    var pageBarHideBlockedUntil = 0L

    var lastPermissionRefreshAt get() = lastPermissionRefreshAtState.longValue
        set(value) { lastPermissionRefreshAtState.longValue = value }

    /**
     * Sets the first visible item, scroll offset and previous scroll offset to 0 for the daily,
     * stock and sold lists, then shows the page bar again.
     */
    fun resetListPositionsForMainTabEntry() {
        dailyPageState.firstVisibleItemIndex = 0
        dailyPageState.firstVisibleItemScrollOffset = 0
        dailyPageState.previousScrollOffset = 0
        stockPageState.firstVisibleItemIndex = 0
        stockPageState.firstVisibleItemScrollOffset = 0
        stockPageState.previousScrollOffset = 0
        soldPageState.firstVisibleItemIndex = 0
        soldPageState.firstVisibleItemScrollOffset = 0
        soldPageState.previousScrollOffset = 0
        showPageBar = true
    }
}
