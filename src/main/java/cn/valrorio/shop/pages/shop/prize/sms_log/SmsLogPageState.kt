/*
 * Holds the Compose-observable paging state for a prize SMS log list and loads its pages from the
 * "v2/prize/sms/log" endpoint. The public entry points loadFirstPageIfNeeded, refresh and loadMore
 * adjust pageNum and the spinner flags, then delegate to loadList. loadList first makes sure a
 * user id and shop id exist, then posts a request for ten rows and either replaces or appends
 * records. The isLoading flag stops a second load from starting while one is running. Failed or
 * skipped loads roll pageNum back through undoLoadMorePage.
 */
package cn.valrorio.shop.pages.shop.prize.sms_log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.prize.sms_log.components.SmsLogRecord

import java.util.concurrent.CancellationException

internal class SmsLogPageState {
    private val logger = Logger("PrizeSmsLog")

    /**
     * Advanced before a load-more request is sent, so it must be decremented again if that request
     * fails.
     */
    private var pageNum by mutableIntStateOf(1)
    /**
     * A value of 0 means no shop is known yet; ensureBaseData fills it from the current shop's
     * storeId.
     */
    private var shopId by mutableLongStateOf(0L)
    private var shop by mutableStateOf<Shop?>(null)

    var records by mutableStateOf<List<SmsLogRecord>>(emptyList())
        private set
    var total by mutableIntStateOf(0)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isLastPage by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set

    suspend fun loadFirstPageIfNeeded() {
        if (records.isEmpty()) {
            loadList(refresh = false)
        }
    }

    suspend fun refresh(showRefreshing: Boolean) {
        if (isLoading) return
        isLastPage = false
        pageNum = 1
        // Only controls the visible spinner; the reload itself happens whatever the value.
        refreshing = showRefreshing
        loadList(refresh = true)
    }

    suspend fun loadMore() {
        if (isLoading || isLastPage) return
        // For example, pageNum goes from 2 to 3 here; if the request fails, undoLoadMorePage
        // brings it back to 2.
        pageNum += 1
        loadingMore = true
        loadList(refresh = false)
    }

    suspend fun refreshUserInfoOnDisappear() {
        runCatching { getUserService().refreshUserInfo() }
    }

    private suspend fun ensureBaseData() {
        // The shop is fetched again unless both ids are already positive; a null shop or storeId
        // leaves shopId at 0, so loadList stops.
        if (getUserService().user.userId > 0 && shopId > 0L) return
        shop = getShopService().refreshCurrentShopSharePrize()
        shopId = shop?.storeId?.toLong() ?: 0L
    }

    private suspend fun loadList(refresh: Boolean) {
        if (isLoading) return
        isLoading = true
        try {
            ensureBaseData()
            val userId = getUserService().user.userId
            if (userId <= 0 || shopId <= 0L) {
                undoLoadMorePage(refresh)
                return
            }

            val response = getHttpManager().post<Map<String, Any?>>(
                "v2/prize/sms/log",
                mapOf(
                    "pageNum" to pageNum,
                    "pageSize" to 10,
                    "userId" to userId,
                    "shopId" to shopId,
                )
            ) as Map<String, Any?>
            if (response.responseCode() != 200) {
                undoLoadMorePage(refresh)
                return
            }

            val data = response["data"].extractDataNode().asMap() ?: return
            val list = parseList(data["list"])
            records = if (refresh) list else records + list
            total = data["total"].asInt(total)

            val pageInfo = data["pageInfo"].asMap()
            // Without a lastPage flag, a page with fewer than ten rows counts as last, so 7 rows
            // gives true and 10 rows gives false.
            isLastPage = pageInfo?.get("lastPage").asBoolean(list.size < 10)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[PrizeSmsLog] getList failed", error.message)
            undoLoadMorePage(refresh)
        } finally {
            // These resets run on every exit path, including the early returns, so spinners always
            // stop.
            isLoading = false
            refreshing = false
            loadingMore = false
        }
    }

    /**
     * Refreshes are already on page 1, so only load-more calls past page 1 are rolled back.
     */
    private fun undoLoadMorePage(refresh: Boolean) {
        if (!refresh && pageNum > 1) {
            pageNum -= 1
        }
    }

    private fun parseList(value: Any?): List<SmsLogRecord> {
        return value.asMapList().map { item ->
            SmsLogRecord(
                type = item["type"].asInt(),
                phone = item["phone"].asString(),
                num = item["num"].asString(),
                status = item["status"].asInt(),
                result = item["result"].asString(),
                time = item["time"].asString(),
            )
        }
    }
}
