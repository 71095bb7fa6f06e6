/*
 * Holds Compose-observable state for a store's popularize ranklist page, filled through the shop
 * and ranklist services. Call initPage first: it reads type and storeId from the route, resolves
 * the shop, then fetches the list. selectType reloads for a new type, and canShowRanklist checks
 * shop fields. Setters are private, so only these methods change state.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.ranklist

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.services.PopularizeRanklistItem
import cn.valrorio.shop.services.PopularizeRanklistRequest
import cn.valrorio.shop.services.shopPopularizeRanklistService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RanklistPageState {
    private val logger = Logger("PopularizeRanklist")

    var storeId: Long by mutableStateOf(0L)
        private set

    var shop: Shop? by mutableStateOf(null)
        private set

    var type: String by mutableStateOf("今日")
        private set

    var list: List<PopularizeRanklistItem> by mutableStateOf(emptyList())
        private set

    suspend fun initPage(params: Map<String, Any?>) {
        parseRouteParams(params)
        if (storeId > 0L) {
            // A positive route storeId wins, and the shop is fetched by that id on the IO
            // dispatcher.
            shop = withContext(Dispatchers.IO) { shopService.getShopById(storeId) }
        } else {
            // No store in the route: fall back to the current shop
            storeId = shopService.getStoreId()
            shop = withContext(Dispatchers.IO) { shopService.getCurrentShop() }
            // If the service gave no positive id, use the current shop's storeId, or 0 without a
            // shop.
            if (storeId <= 0L) storeId = shop?.storeId?.toLong() ?: 0L
        }
        // Covers a null shop while an id is known, for example when getCurrentShop returned null
        // but getStoreId gave 12.
        if (shop == null && storeId > 0L) shop = withContext(Dispatchers.IO) { shopService.getShopById(storeId) }
        loadRanklist()
    }

    fun canShowRanklist(): Boolean {
        val flag = shop?.ranklist ?: ""
        val role = shop?.storeRole ?: ""
        // True when ranklist is "是" or the role is "管理员" or "管理者"; a null shop gives false.
        return flag == "是" || role == "管理员" || role == "管理者"
    }

    suspend fun selectType(nextType: String) {
        // Types not in RANK_TYPE_LIST and repeats of the current type cause no reload.
        if (!RANK_TYPE_LIST.contains(nextType) || nextType == type) return
        type = nextType
        loadRanklist()
    }

    suspend fun loadRanklist() {
        // Without a positive store the list is cleared, and no request or loading indicator
        // happens.
        if (storeId <= 0L) {
            list = emptyList()
            return
        }
        Uni.showLoading("加载中")
        try {
            val result = withContext(Dispatchers.IO) {
                shopPopularizeRanklistService.getRanklist(PopularizeRanklistRequest(storeId, type))
            }
            list = result ?: emptyList()
            Uni.hideLoading()
        } catch (ce: CancellationException) {
            Uni.hideLoading()
            throw ce
        } catch (e: Exception) {
            logger.error("[PopularizeRanklist] getRanklist error", e.message)
            Uni.hideLoading()
        }
    }

    private fun parseRouteParams(params: Map<String, Any?>) {
        val nextType = params["type"].asText()
        // Unrecognized types keep the current value, "今日" by default.
        if (RANK_TYPE_LIST.contains(nextType)) type = nextType
        storeId = params["storeId"].asLong(storeId)
    }
}
