/*
 * Holds Compose-observable state for a paged list of preview records for one store, grouped by
 * day, along with three counters. initPage resolves the store id and resets everything before the
 * first load. refresh restarts from page 1 and loadMore fetches the next page. All three go
 * through loadList, whose isLoading guard lets only one fetch run at a time. mergeList folds each
 * fetched page into the day groups.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.PreviewRecord
import cn.valrorio.shop.services.PreviewRecordsRequest
import cn.valrorio.shop.services.getShopPopularizePreviewService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PreviewPageState {
    var storeId by mutableStateOf(0L)
        private set
    var today by mutableStateOf(0)
        private set
    var recently by mutableStateOf(0)
        private set
    var all by mutableStateOf(0)
        private set
    var list by mutableStateOf<List<PreviewGroupItem>>(emptyList())
        private set

    var currentPage by mutableStateOf(1)
        private set
    var isLastPage by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set

    val pageSize = 10

    suspend fun initPage(params: Map<String, Any?>) {
        // The store id comes from params first, then from the shop service, and last from the
        // current shop fetched on the IO dispatcher. If it stays at 0, loadList clears the list
        // and sends no request.
        storeId = params["storeId"].asLong(storeId)
        if (storeId <= 0L) {
            storeId = getShopService().getStoreId()
            if (storeId <= 0L) {
                storeId = withContext(Dispatchers.IO) { getShopService().getCurrentShop()?.storeId?.toLong() ?: 0L }
            }
        }
        today = 0
        recently = 0
        all = 0
        currentPage = 1
        isLastPage = false
        list = emptyList()
        loadList(refresh = false)
    }

    suspend fun refresh() {
        // Returning early while a load runs stops the page reset from being overwritten by that
        // load's result.
        if (isLoading) return
        currentPage = 1
        isLastPage = false
        refreshing = true
        loadList(refresh = true)
    }

    suspend fun loadMore() {
        // A non-empty list is required, so more pages are only fetched after a first page has
        // loaded.
        if (isLoading || isLastPage || list.isEmpty()) return
        loadingMore = true
        loadList(refresh = false)
    }

    fun detailsParams(record: PreviewRecord): Map<String, Any> {
        return mapOf(
            "storeId" to storeId,
            "customer" to mapOf(
                "tid" to record.tid,
                "nickname" to record.nickname,
                "portraitUrl" to record.portraitUrl,
                "platform" to record.platform
            )
        )
    }

    private suspend fun loadList(refresh: Boolean) {
        if (isLoading) return
        val userId = getUserService().getRuntimeUserId()
        // Without a positive user id and store id, the list and busy flags are cleared and nothing
        // is fetched.
        if (userId <= 0 || storeId <= 0L) {
            list = emptyList()
            refreshing = false
            loadingMore = false
            return
        }
        if (refresh) Uni.showLoading("\u52a0\u8f7d\u4e2d")
        isLoading = true
        try {
            val result = withContext(Dispatchers.IO) {
                getShopPopularizePreviewService().getPreviewRecords(
                    PreviewRecordsRequest(userId, storeId, currentPage, pageSize)
                )
            }
            // A null result leaves the list, counters and page unchanged, while finally still
            // clears the busy flags.
            if (result != null) {
                // On refresh the old list is dropped only once the new page has arrived, so old
                // rows stay visible during the request.
                if (refresh) {
                    list = emptyList()
                }
                mergeList(result.list)
                today = result.data.today
                recently = result.data.recently
                all = result.data.all
                isLastPage = result.pageInfo.isLastPage
                // The next page comes from the page the server reports. For example, page 2 that
                // is not last sets currentPage to 3. On the last page currentPage stays put and
                // isLastPage blocks loadMore.
                if (!isLastPage) {
                    currentPage = result.pageInfo.currentPage + 1
                }
            }
        } finally {
            if (refresh) Uni.hideLoading()
            isLoading = false
            refreshing = false
            loadingMore = false
        }
    }

    // Groups records by day, skipping records already present in their group.
    private fun mergeList(records: List<PreviewRecord>) {
        // Groups keep the order in which each date first appears. For example, if a date's group
        // holds ids 1 and 2 and the incoming ids 2 and 3 share that date, the group becomes 1, 2,
        // 3.
        val target = list.toMutableList()
        records.forEach { record ->
            val date = record.date.splitDate()
            val index = target.indexOfFirst { it.date == date }
            if (index < 0) {
                target += PreviewGroupItem(date = date, records = listOf(record))
            } else {
                val item = target[index]
                if (item.records.none { it.id == record.id }) {
                    target[index] = item.copy(records = item.records + record)
                }
            }
        }
        // Assigning a new list, rather than mutating the old one, is what notifies Compose
        // observers.
        list = target
    }
}
