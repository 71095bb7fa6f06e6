/*
 * Holds Compose snapshot state for a paged list of shop cars tied to one shop id and status
 * string, along with filters, search text, pending reloads, scroll positions and navigation
 * bookkeeping. Each delegated property is backed by mutableStateOf or a primitive variant, so
 * writing it notifies composables that read it. isBound compares the stored binding with the
 * caller's values and with the service's current store id. reset returns every field to its
 * starting value and stops any first-load retry job.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarCondition
import cn.valrorio.shop.services.ShopCarQueryParams

import cn.valrorio.common.services.shopService
import kotlinx.coroutines.Job

class ShopCarsState {
    /**
     * Also reachable through getFirstLoadRetryJob and setFirstLoadRetryJob; the setter replaces
     * the job without cancelling the old one.
     */
    internal var firstLoadRetryJob: Job? = null
    var initialized by mutableStateOf(false)
    var firstPageLoadedSuccessfully by mutableStateOf(false)
    var boundStatus by mutableStateOf("")
    var boundShopId by mutableStateOf(0L)
    var lastRefreshVersion by mutableIntStateOf(Int.MIN_VALUE)
    var cars by mutableStateOf(emptyList<ShopCar>())
    var loading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var brandPickerLoading by mutableStateOf(false)
    var loadRequestVersion by mutableIntStateOf(0)
    var lastPage by mutableStateOf(true)
    var pageNum by mutableIntStateOf(1)
    var totalCount by mutableIntStateOf(0)
    var condition by mutableStateOf(ShopCarCondition())
    var params by mutableStateOf(ShopCarQueryParams())
    var searchText by mutableStateOf("")
    var selectedList by mutableStateOf(emptyList<ShopFilterSelectedItem>())
    var pendingReloadParams by mutableStateOf<ShopCarQueryParams?>(null)
    var pendingReloadScrollTop by mutableStateOf(false)
    var pendingReloadSignal by mutableStateOf(0L)
    var handledTabSwitchSignal by mutableStateOf(0L)
    /**
     * Paired with handledListTopResetVersion below; reset sets both to 0, so they start out equal.
     */
    var listTopResetVersion by mutableIntStateOf(0)
    var handledListTopResetVersion by mutableIntStateOf(0)
    /**
     * Plain map rather than snapshot state, so changing it does not trigger recomposition; reset
     * clears it.
     */
    val returnCallbackSubscriptions = mutableMapOf<String, Pair<String, String>>()
    var carportCount by mutableIntStateOf(0)
    var pendingShakeKey by mutableStateOf("")
    var firstVisibleItemIndex by mutableIntStateOf(0)
    var firstVisibleItemScrollOffset by mutableIntStateOf(0)
    var navigationPressedKey by mutableStateOf("")
    var navigationTransitionRequestId by mutableLongStateOf(0L)
    var detailsReturnItemIndex by mutableIntStateOf(0)
    var detailsReturnItemOffset by mutableIntStateOf(0)
    var hasPendingDetailsReturnPosition by mutableStateOf(false)

    /**
     * True only when all three checks hold: with boundShopId 5 and a matching status, but
     * shopService.getStoreId() returning 7, isBound("x", 5) is false.
     */
    fun isBound(status: String, shopId: Long): Boolean =
        boundShopId == shopId && boundStatus == status && shopService.getStoreId() == shopId

    fun getFirstLoadRetryJob(): Job? = firstLoadRetryJob

    fun setFirstLoadRetryJob(job: Job?) {
        firstLoadRetryJob = job
    }

    fun reset() {
        // Cancel before dropping the reference, so a retry that is still running is stopped and
        // not just forgotten.
        firstLoadRetryJob?.cancel()
        firstLoadRetryJob = null
        initialized = false
        firstPageLoadedSuccessfully = false
        boundStatus = ""
        boundShopId = 0L
        lastRefreshVersion = Int.MIN_VALUE
        cars = emptyList()
        loading = false
        loadingMore = false
        brandPickerLoading = false
        // Incremented rather than zeroed, so the value after reset always differs from the one
        // held just before it.
        loadRequestVersion += 1
        lastPage = true
        pageNum = 1
        totalCount = 0
        condition = ShopCarCondition()
        params = ShopCarQueryParams()
        searchText = ""
        selectedList = emptyList()
        pendingReloadParams = null
        pendingReloadScrollTop = false
        pendingReloadSignal = 0L
        handledTabSwitchSignal = 0L
        listTopResetVersion = 0
        handledListTopResetVersion = 0
        returnCallbackSubscriptions.clear()
        carportCount = 0
        pendingShakeKey = ""
        firstVisibleItemIndex = 0
        firstVisibleItemScrollOffset = 0
        navigationPressedKey = ""
        navigationTransitionRequestId = 0L
        detailsReturnItemIndex = 0
        detailsReturnItemOffset = 0
        hasPendingDetailsReturnPosition = false
    }
}
