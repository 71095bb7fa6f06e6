/*
 * Holds the Compose-observable state of a store's promotion statistics page and loads it in a
 * fixed order. initPage reads the route parameters into a target user, store and title, then
 * resolves the shop on the IO dispatcher and sets contextReady. After that it fetches the summary
 * list and records a page visit, whose id leavePage later reports and clears. The permission
 * checks read role and flag strings from the loaded shop, so they depend on refreshShopContext
 * having run. Load failures other than cancellation fall back to the default summary list instead
 * of propagating.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.statistics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.PopularizeStatisticsItem
import cn.valrorio.shop.services.PopularizeStatisticsRequest
import cn.valrorio.shop.services.shopPopularizeStatisticsService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StatisticsPageState {
    private val logger = Logger("PopularizeStatistics")

    /**
     * Stays false while the route parameters and shop are being resolved; the summary and visit
     * load only after it is set.
     */
    var contextReady by mutableStateOf(false)
        private set
    var navTitle by mutableStateOf("我的推广效果")
        private set
    var storeId by mutableStateOf(0L)
        private set
    var targetUserId by mutableStateOf(0L)
        private set
    var hideBtn by mutableStateOf(false)
        private set
    var shop by mutableStateOf<Shop?>(null)
        private set
    var list by mutableStateOf(createDefaultSummaryList())
        private set
    /**
     * Zero means no visit is open; visitPage fills it from the service and leavePage resets it to
     * zero.
     */
    var pageVisitId by mutableIntStateOf(0)
        private set
    var navigationPressedKey by mutableStateOf("")
    var navigationTransitionRequestId by mutableLongStateOf(0L)

    // Clears a press highlight still waiting for its route-finished event when the page leaves.
    fun cancelDelayedNavigationPressReset() {
        navigationPressedKey = ""
        navigationTransitionRequestId = 0L
    }

    /**
     * The order matters: refreshShopContext needs storeId from the parameters, and loadSummary
     * needs the storeId that refreshShopContext may fill in from the current shop.
     */
    suspend fun initPage(params: Map<String, Any?>) {
        contextReady = false
        parseRouteParams(params)
        refreshShopContext()
        contextReady = true
        loadSummary()
        visitPage()
    }

    /**
     * With no shop loaded, every string is empty and the result is false.
     */
    fun isPopularize(): Boolean {
        val storeRole = shop?.storeRole.orEmpty()
        val popularize = shop?.popularize.orEmpty()
        return popularize == "是" || storeRole == "管理员" || storeRole == "管理者"
    }

    /**
     * Same as isPopularize, but the ranklist flag alone also grants access.
     */
    fun canViewRanklist(): Boolean {
        val storeRole = shop?.storeRole.orEmpty()
        val ranklist = shop?.ranklist.orEmpty()
        val popularize = shop?.popularize.orEmpty()
        return ranklist == "是" || popularize == "是" || storeRole == "管理员" || storeRole == "管理者"
    }

    /**
     * Only the exact member role string is blocked, so a null shop still navigates.
     */
    fun onPermissionClick(onNavigate: (String, Map<String, Any?>) -> Unit) {
        if (hideBtn) return
        if (shop?.storeRole == "成员") {
            Uni.showToast("暂无权限设置")
            return
        }
        onNavigate("pages/shop/popularize/statistics/permission/permission", emptyMap())
    }

    /**
     * The item's name is passed as the rank list type, together with the resolved storeId.
     */
    fun onSummaryClick(item: PopularizeStatisticsItem, onNavigate: (String, Map<String, Any?>) -> Unit) {
        if (hideBtn) return
        if (!canViewRanklist()) {
            Uni.showToast("暂无权限查看")
            return
        }
        onNavigate(
            "pages/shop/popularize/statistics/ranklist/ranklist",
            mapOf(
                "type" to item.name,
                "storeId" to storeId
            )
        )
    }

    suspend fun leavePage() {
        // The id is read and zeroed before the call, so a repeated leavePage returns early instead
        // of reporting the same visit twice.
        val leaveId = pageVisitId
        if (leaveId <= 0) return
        pageVisitId = 0
        try {
            withContext(Dispatchers.IO) {
                systemService.leavePage(leaveId)
            }
        } catch (error: Exception) {
            logger.warn("[PopularizeStatistics] leavePage error", error.message)
        }
    }

    private fun parseRouteParams(params: Map<String, Any?>) {
        // A positive numeric userId becomes targetUserId; otherwise the runtime user is used, even
        // when a non-blank userId text still hides the buttons.
        val optionUserId = params["userId"].asLong()
        val paramUserId = params["userId"].asText()
        // Viewing another user's statistics hides the action buttons
        hideBtn = optionUserId > 0 || paramUserId.isNotBlank()
        targetUserId = optionUserId.takeIf { it > 0L } ?: userService.runtimeUserId
        navTitle = if (hideBtn) {
            "${params["nickname"].asText().ifBlank { "TA" }}的推广效果"
        } else {
            "我的推广效果"
        }
        storeId = params["storeId"].asLong()
    }

    private suspend fun refreshShopContext() {
        // With no store in the parameters, the current shop is used, and storeId comes from it or
        // from shopService.getStoreId() when no shop is returned.
        if (storeId <= 0) {
            shop = withContext(Dispatchers.IO) { shopService.getCurrentShop() }
            storeId = shop?.storeId?.toLong() ?: shopService.getStoreId()
        } else {
            shop = withContext(Dispatchers.IO) { shopService.getShopById(storeId) }
        }
        // When viewing another user, the current shop's share-prize data is not refreshed.
        if (hideBtn) return

        // Only take the refreshed current shop if it is the store shown on this page
        val latest = withContext(Dispatchers.IO) { shopService.refreshCurrentShopSharePrize() }
        if (latest != null && latest.storeId.toLong() == storeId) {
            shop = latest
        }
    }

    private suspend fun loadSummary() {
        // Without both a user and a store no request is made.
        if (targetUserId <= 0 || storeId <= 0) {
            list = createDefaultSummaryList()
            return
        }
        try {
            val loaded = withContext(Dispatchers.IO) {
                shopPopularizeStatisticsService.getPopularizeInfo(
                    PopularizeStatisticsRequest(targetUserId, storeId)
                )
            }
            // A null or empty response is treated like a failure and shows the default list.
            list = loaded?.takeIf { it.isNotEmpty() } ?: createDefaultSummaryList()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it is not swallowed as a load error.
            throw cancelled
        } catch (error: Exception) {
            logger.error("[PopularizeStatistics] loadSummary error", error.message)
            list = createDefaultSummaryList()
        }
    }

    private suspend fun visitPage() {
        // Keeps a repeated initPage from recording a second visit while one is still open.
        if (pageVisitId > 0) return
        try {
            // On failure pageVisitId stays zero, so leavePage skips reporting.
            pageVisitId = withContext(Dispatchers.IO) { systemService.visitPage(26) }
        } catch (error: Exception) {
            logger.warn("[PopularizeStatistics] visitPage error", error.message)
        }
    }
}
