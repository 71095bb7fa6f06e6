/*
 * Holds the Compose state for one customer list: the selected customer, scroll position, cached
 * items, a shake-animation handshake and a navigation press guard. beginCustomerNavigation selects
 * a customer and stamps a request id, and further presses are refused until clearNavigationPress
 * resets it. When the list comes back, requestSelectedCustomerShake raises shakeVersion.
 * markSelectedCustomerShakeStarted then records that version as consumed, and
 * consumeSelectedCustomerShake drops the selection. While navigationPending or
 * positionRestorePending is set, the scroll position counts as protected and
 * mergeReturnedFirstPage keeps cached rows. finishPositionRestore or resetForQueryChange clears
 * both flags.
 */
package cn.valrorio.book.pages.book.customer.customer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

class CustomerListUiState {
    var selectedCustomerId by mutableStateOf(0L)
        private set
    var shakeVersion by mutableIntStateOf(0)
        private set
    var consumedShakeVersion by mutableIntStateOf(0)
        private set
    /**
     * Plain field rather than snapshot state, so changing it never recomposes. It blocks repeat
     * shake requests until consumeSelectedCustomerShake.
     */
    private var shakeRequested = false
    var shakeRunning by mutableStateOf(false)
        private set
    var positionRestorePending by mutableStateOf(false)
        private set
    /**
     * Not snapshot state, so scroll updates written here do not trigger recomposition.
     */
    var firstVisibleItemIndex: Int = 0
        private set
    var firstVisibleItemScrollOffset: Int = 0
        private set
    var cachedItems by mutableStateOf<List<CustomerListItem>>(emptyList())
        private set
    var loadedOnce by mutableStateOf(false)
        private set
    var navigationPressedCustomerId by mutableLongStateOf(0L)
        private set
    var navigationTransitionRequestId by mutableLongStateOf(0L)
        private set
    private var navigationPending by mutableStateOf(false)

    /**
     * True from rememberSelectedCustomer or rememberChildRouteNavigation until
     * finishPositionRestore or resetForQueryChange.
     */
    fun isReturningFromChildRoute(): Boolean = navigationPending

    fun isScrollPositionProtected(): Boolean = navigationPending || positionRestorePending

    val hasSavedPosition: Boolean
        get() = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 0

    fun updateScrollPosition(index: Int, offset: Int) {
        // Negative values clamp to 0, so updateScrollPosition(-3, -1) leaves hasSavedPosition
        // false.
        firstVisibleItemIndex = index.coerceAtLeast(0)
        firstVisibleItemScrollOffset = offset.coerceAtLeast(0)
    }

    fun cacheItems(items: List<CustomerListItem>) {
        cachedItems = items
    }

    fun markLoaded() {
        loadedOnce = true
    }

    // Keeps cached items that are not part of the fresh first page, appended after it.
    fun mergeReturnedFirstPage(items: List<CustomerListItem>, preserveCachedItems: Boolean = isScrollPositionProtected()): List<CustomerListItem> {
        if (!preserveCachedItems || cachedItems.isEmpty()) return items
        // Ids of 0 or below are never treated as duplicates. Fresh ids [5, 6] with cached ids [6,
        // 7, 0] give [5, 6, 7, 0].
        val currentIds = items.asSequence().map { it.id }.filter { it > 0L }.toSet()
        val olderItems = cachedItems.filterNot { it.id > 0L && it.id in currentIds }
        return items + olderItems
    }

    fun resetForQueryChange() {
        cachedItems = emptyList()
        firstVisibleItemIndex = 0
        firstVisibleItemScrollOffset = 0
        navigationPending = false
        positionRestorePending = false
    }

    fun rememberSelectedCustomer(customerId: Long) {
        if (customerId <= 0L) return
        selectedCustomerId = customerId
        // A newly selected customer restarts the shake handshake from version 0, so an old shake
        // cannot carry over.
        shakeVersion = 0
        consumedShakeVersion = 0
        shakeRunning = false
        shakeRequested = false
        navigationPending = true
        positionRestorePending = false
    }

    fun beginCustomerNavigation(customerId: Long): Long {
        // A nonzero request id means a press is already in flight, and the 0 return tells the
        // caller it was refused.
        if (customerId <= 0L || navigationTransitionRequestId != 0L) return 0L
        rememberSelectedCustomer(customerId)
        val requestId = System.nanoTime()
        navigationPressedCustomerId = customerId
        navigationTransitionRequestId = requestId
        return requestId
    }

    fun clearNavigationPress(requestId: Long) {
        // Only the matching request id clears the press, so a late callback from an earlier press
        // cannot reset a newer one.
        if (requestId > 0L && requestId == navigationTransitionRequestId) {
            navigationPressedCustomerId = 0L
            navigationTransitionRequestId = 0L
        }
    }

    /**
     * Clears the press unconditionally, with no id check, for use on disposal.
     */
    fun clearNavigationPress() {
        navigationPressedCustomerId = 0L
        navigationTransitionRequestId = 0L
    }

    fun rememberChildRouteNavigation() {
        navigationPending = true
        positionRestorePending = true
    }

    fun requestSelectedCustomerShake() {
        if (selectedCustomerId <= 0L || shakeRequested || shakeRunning) return
        shakeRequested = true
        // The position restore is awaited only when this shake follows a navigation return.
        positionRestorePending = navigationPending
        shakeVersion += 1
    }

    fun markSelectedCustomerShakeStarted(version: Int) {
        // Version 0 means no shake was requested, and a shake already running is never restarted.
        if (version <= 0 || shakeRunning) return
        shakeRunning = true
        consumedShakeVersion = version
    }

    fun consumeSelectedCustomerShake(customerId: Long) {
        // A callback for any customer other than the current selection is ignored.
        if (customerId != selectedCustomerId) return
        selectedCustomerId = 0L
        shakeRequested = false
        shakeRunning = false
    }

    fun finishPositionRestore() {
        positionRestorePending = false
        navigationPending = false
    }
}
