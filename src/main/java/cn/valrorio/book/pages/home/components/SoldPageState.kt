/*
 * Holds observable state for a page of sold bills, so composables that read these properties
 * recompose when the values change. Most properties are public wrappers over private
 * mutableStateOf or mutableLongStateOf fields, and a few are plain fields whose writes notify
 * nobody. Bills are held twice: billList is an observable list and smoothList is a paged data
 * source. replaceBillList and patchBillList keep the two aligned, using a bookId_billId key for
 * each item. The nested tips, board and PC status states are created once, together with this
 * object.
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
import cn.valrorio.common.models.SoldData

class SoldPageState {
    /**
     * These backing fields are snapshot state, so every read or write of the matching public
     * property below goes through Compose's snapshot system.
     */
    private var initializedState by mutableStateOf(false)
    private var firstPageLoadedSuccessfullyState by mutableStateOf(false)
    private var loadedBookIdState by mutableLongStateOf(0L)
    private var bigPicResolvedState by mutableStateOf(false)
    private var refreshingState by mutableStateOf(false)
    private var loadingState by mutableStateOf(false)
    private var searchingState by mutableStateOf(false)
    private var bigPicState by mutableStateOf(true)
    private var itemReturnShakeTickState by mutableLongStateOf(0L)
    private var consumedReturnShakeTickState by mutableLongStateOf(0L)
    private var returnShakeRunningState by mutableStateOf(false)
    private var pendingShakeKeyState by mutableStateOf("")
    private var navigationPressedKeyState by mutableStateOf("")
    private var navigationTransitionRequestIdState by mutableLongStateOf(0L)
    private var soldDataState by mutableStateOf(SoldData())
    private var lastHomeReloadSignalState by mutableLongStateOf(0L)
    private var pendingReloadTagState by mutableStateOf<String?>(null)
    private var filterRefreshSignalState by mutableLongStateOf(0L)

    var initialized: Boolean
        get() = initializedState
        set(value) {
            initializedState = value
        }

    var firstPageLoadedSuccessfully: Boolean
        get() = firstPageLoadedSuccessfullyState
        set(value) {
            firstPageLoadedSuccessfullyState = value
        }

    var loadedBookId: Long
        get() = loadedBookIdState
        set(value) {
            loadedBookIdState = value
        }

    var bigPicResolved: Boolean
        get() = bigPicResolvedState
        set(value) {
            bigPicResolvedState = value
        }

    /**
     * These fields, down to lastScrollToTopSignal, are ordinary fields and not snapshot state, so
     * assigning them triggers no recomposition.
     */
    var firstVisibleItemIndex: Int = 0

    var firstVisibleItemScrollOffset: Int = 0

    var previousScrollOffset: Int = 0

    var loadGeneration: Long = 0L

    var lastScrollToTopSignal: Long = 0L

    val billList: SnapshotStateList<Bill> = mutableStateListOf()

    /**
     * This data source is not observable on its own terms here. The two methods below keep it in
     * step with billList, matching items by soldShakeKey.
     */
    val smoothList: SmoothPagedListDataSource<Bill> = SmoothPagedListDataSource(10, true)

    var refreshing: Boolean
        get() = refreshingState
        set(value) {
            refreshingState = value
        }

    var loading: Boolean
        get() = loadingState
        set(value) {
            loadingState = value
        }

    var searching: Boolean
        get() = searchingState
        set(value) {
            searchingState = value
        }

    var bigPic: Boolean
        get() = bigPicState
        set(value) {
            bigPicState = value
        }

    var itemReturnShakeTick: Long
        get() = itemReturnShakeTickState
        set(value) {
            itemReturnShakeTickState = value
        }

    var consumedReturnShakeTick: Long
        get() = consumedReturnShakeTickState
        set(value) {
            consumedReturnShakeTickState = value
        }

    var returnShakeRunning: Boolean
        get() = returnShakeRunningState
        set(value) {
            returnShakeRunningState = value
        }

    var pendingShakeKey: String
        get() = pendingShakeKeyState
        set(value) {
            pendingShakeKeyState = value
        }

    /**
     * barAnimUntil is a plain field like the scroll fields, so a change to it is not observed.
     */
    var barAnimUntil: Long = 0L

    var navigationPressedKey: String
        get() = navigationPressedKeyState
        set(value) {
            navigationPressedKeyState = value
        }

    var navigationTransitionRequestId: Long
        get() = navigationTransitionRequestIdState
        set(value) {
            navigationTransitionRequestIdState = value
        }

    var soldData: SoldData
        get() = soldDataState
        set(value) {
            soldDataState = value
        }

    var lastHomeReloadSignal: Long
        get() = lastHomeReloadSignalState
        set(value) {
            lastHomeReloadSignalState = value
        }

    var pendingReloadTag: String?
        get() = pendingReloadTagState
        set(value) {
            pendingReloadTagState = value
        }

    var filterRefreshSignal: Long
        get() = filterRefreshSignalState
        set(value) {
            filterRefreshSignalState = value
        }

    /**
     * billListCache is a snapshot-aware map, so inserts and removals are tracked the same way as
     * changes to billList.
     */
    val billListCache: SnapshotStateMap<Long, List<Bill>> = mutableStateMapOf()

    val bookTipsState: BookTipsState = BookTipsState()

    val boardState: BookBoardState = BookBoardState()

    val pcOnlineStatusState: PCOnLineStatusState = PCOnLineStatusState()

    var useTransferredDateOnNextEntry: Boolean = false

    /**
     * The method clears billList and then refills it with items. If synchronizeSmoothList is
     * false, smoothList keeps its previous contents and can disagree with billList until it is
     * synchronized again.
     */
    fun replaceBillList(items: List<Bill>, synchronizeSmoothList: Boolean = true) {
        billList.clear()
        billList.addAll(items)
        if (synchronizeSmoothList) {
            smoothList.synchronizeLoadedItems(items) { item -> item.soldShakeKey() }
        }
    }

    // Updates changed entries in place when every position keeps its bill; otherwise replaces the whole list.
    fun patchBillList(items: List<Bill>) {
        // Identity is checked by position using bookId plus billId. For example, old [(1,5),(1,6)]
        // against new [(1,6),(1,5)] differs at index 0, so the whole list is replaced. Equal ids
        // with changed fields fall through to the in-place loop.
        if (billList.size != items.size || billList.indices.any { index ->
                !billList[index].sameSoldIdentity(items[index])
            }) {
            replaceBillList(items)
            return
        }
        items.indices.forEach { index ->
            if (billList[index] != items[index]) {
                billList[index] = items[index]
            }
        }
        // smoothList is synchronized even when no entry changed, using the same key function as
        // replaceBillList.
        smoothList.synchronizeLoadedItems(items) { item -> item.soldShakeKey() }
    }

}

/**
 * The key is always a String such as "3_42" for bookId 3 and billId 42, even though it is typed as
 * Any.
 */
private fun Bill.soldShakeKey(): Any = "${bookId}_${billId}"

/**
 * Only the two ids count here, so bills that differ in any other field still match.
 */
private fun Bill.sameSoldIdentity(other: Bill): Boolean = bookId == other.bookId && billId == other.billId
