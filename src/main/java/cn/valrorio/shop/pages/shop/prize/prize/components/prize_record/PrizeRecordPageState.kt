/*
 * Keeps the paginated prize wheel records for the current user and shop as Compose state, ten per
 * page. First load, refresh and load more adjust the page number and flags, then call getList,
 * which resolves the ids, posts the request, parses the nested maps and replaces or appends
 * records. isLoading allows one request at a time, and every exit from getList clears it along
 * with both spinner flags.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_record

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordData
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordLikeGroupItem
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordLikeItem
import cn.valrorio.shop.pages.shop.prize.prize.components.prize_record.components.PrizeRecordResultItem
import java.util.concurrent.CancellationException
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asString

class PrizeRecordPageState {
    private val logger = Logger("PrizeRecord")

    var isLastPage by mutableStateOf(false)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var refreshing by mutableStateOf(false)
        private set

    var loadingMore by mutableStateOf(false)
        private set

    var records by mutableStateOf<List<PrizeRecordData>>(emptyList())
        private set

    private var pageNum by mutableStateOf(1)
    private var shop by mutableStateOf<Shop?>(null)
    /**
     * Zero means unknown; a non-positive value stops getList before any request is sent.
     */
    private var shopId by mutableStateOf(0L)

    /**
     * Fetches only when nothing is shown yet, reusing the current pageNum, so pages already loaded
     * are kept.
     */
    suspend fun loadFirstPageIfNeeded() {
        if (records.isNotEmpty()) {
            return
        }

        getList(refresh = false)
    }

    /**
     * Skipped while a request runs, so resetting pageNum cannot race an in-flight load.
     */
    suspend fun refresh(showRefreshing: Boolean) {
        if (isLoading) {
            return
        }

        isLastPage = false
        pageNum = 1
        refreshing = showRefreshing
        getList(refresh = true)
    }

    /**
     * For example, from page 2 this requests page 3, and a failure sets pageNum back to 2.
     */
    suspend fun loadMore() {
        if (isLoading || isLastPage) {
            return
        }

        // Incremented before the request; getList undoes this if the request fails.
        pageNum += 1
        loadingMore = true
        getList(refresh = false)
    }

    /**
     * Once both ids are positive, the shop lookup is skipped; a missing shop or storeId leaves
     * shopId at 0.
     */
    private suspend fun ensureBaseData() {
        if (userService.user.userId > 0 && shopId > 0) {
            return
        }

        shop = shopService.refreshCurrentShopSharePrize()
        shopId = shop?.storeId?.toLong() ?: 0L
    }

    private suspend fun getList(refresh: Boolean) {
        if (isLoading) {
            return
        }

        isLoading = true
        try {
            ensureBaseData()
            // The ids can still be missing after the lookup, so nothing is sent and a load-more
            // page is rolled back.
            if (userService.user.userId <= 0 || shopId <= 0) {
                undoLoadMorePage(refresh)
                return
            }

            val response = httpManager.post<Map<String, Any?>>(
                "v2/prize/wheel/list",
                mapOf(
                    "pageNum" to pageNum,
                    "pageSize" to 10,
                    "userId" to userService.user.userId,
                    "shopId" to shopId
                )
            )
            if (responseCode(response) != 200) {
                undoLoadMorePage(refresh)
                return
            }

            val data = asMap(extractDataNode(response["data"])) ?: run {
                undoLoadMorePage(refresh)
                return
            }
            val records = parseRecordList(data["list"])
            // Page 3 is added after the records of pages 1 and 2, while a refresh starts the list
            // over.
            this.records = if (refresh) records else this.records + records

            // Fall back to a short page when the server omits pageInfo.lastPage
            val pageInfo = asMap(data["pageInfo"])
            // With no lastPage, seven records give true and ten give false.
            isLastPage = asBoolean(pageInfo?.get("lastPage"), records.size < 10)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation reaches the caller instead of being logged
            // as a failed page.
            throw error
        } catch (error: Exception) {
            logger.error("[PrizeRecord] getList failed", error.message)
            undoLoadMorePage(refresh)
        } finally {
            // Runs on every exit, early returns included, so no guard or spinner stays on.
            isLoading = false
            refreshing = false
            loadingMore = false
        }
    }

    /**
     * Refreshes always request page 1, so only load-more attempts are rolled back, and never below
     * page 1.
     */
    private fun undoLoadMorePage(refresh: Boolean) {
        if (!refresh && pageNum > 1) {
            pageNum -= 1
        }
    }

    /**
     * prizeType passes 1 as its fallback value.
     */
    private fun parseRecordList(value: Any?): List<PrizeRecordData> {
        return asMapList(value).map { record ->
            PrizeRecordData(
                id = record["id"].asLong(),
                prizeType = record["prizeType"].asInt(1),
                status = record["status"].asInt(),
                num = record["num"].asString(),
                likeCount = record["likeCount"].asInt(),
                recordList = parseResultList(record["recordList"]),
                likeList = parseLikeList(record["likeList"])
            )
        }
    }

    private fun parseResultList(value: Any?): List<PrizeRecordResultItem> {
        return asMapList(value).map { item ->
            PrizeRecordResultItem(
                phone = item["phone"].asString(),
                pname = item["pname"].asString(),
                time = item["time"].asString()
            )
        }
    }

    private fun parseLikeList(value: Any?): List<PrizeRecordLikeGroupItem> {
        return asMapList(value).map { group ->
            PrizeRecordLikeGroupItem(
                phone = group["phone"].asString(),
                likes = asMapList(group["likes"]).map { like ->
                    PrizeRecordLikeItem(
                        phone = like["phone"].asString(),
                        time = like["time"].asString()
                    )
                }
            )
        }
    }
}
