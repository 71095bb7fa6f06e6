/*
 * Holds Compose-observable state for a customer's preview-record detail page: the store id, the
 * customer, a paged record list and the loading flags. initPage parses route params, fills in a
 * missing store id and loads the first page. refresh reloads from page 1 behind a loading dialog,
 * and loadMore appends the next page. loadList runs one request at a time by checking isLoading,
 * and mergeRecords drops records whose id is already listed. onVisitClick copies the nickname,
 * then opens WeChat or launches an app by URL scheme.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.mutableStateOf

import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.CustomerPreviewRecord
import cn.valrorio.shop.services.CustomerPreviewRecordsRequest
import cn.valrorio.shop.services.shopPopularizePreviewService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 试看详情页状态保存与列表加载。
class PreviewDetailsState {
    /**
     * A value of 0 or less means the store is unknown, and loadList then requests nothing.
     */
    private val storeIdState = mutableStateOf(0L)
    var storeId: Long
        get() = storeIdState.value
        private set(value) { storeIdState.value = value }
    private val customerState = mutableStateOf(PreviewCustomer())
    var customer: PreviewCustomer
        get() = customerState.value
        private set(value) { customerState.value = value }
    private val listState = mutableStateOf<List<CustomerPreviewRecord>>(emptyList())
    var list: List<CustomerPreviewRecord>
        get() = listState.value
        private set(value) { listState.value = value }
    /**
     * Holds the page to request next, not the last page loaded.
     */
    private val currentPageState = mutableStateOf(1)
    var currentPage: Int
        get() = currentPageState.value
        private set(value) { currentPageState.value = value }
    private val isLastPageState = mutableStateOf(false)
    var isLastPage: Boolean
        get() = isLastPageState.value
        private set(value) { isLastPageState.value = value }
    private val isLoadingState = mutableStateOf(false)
    var isLoading: Boolean
        get() = isLoadingState.value
        private set(value) { isLoadingState.value = value }
    private val refreshingState = mutableStateOf(false)
    var refreshing: Boolean
        get() = refreshingState.value
        private set(value) { refreshingState.value = value }
    private val loadingMoreState = mutableStateOf(false)
    var loadingMore: Boolean
        get() = loadingMoreState.value
        private set(value) { loadingMoreState.value = value }
    private val pageSize = 10

    /**
     * 页面入口，解析路由参数中的客户数据，门店缺失时取当前店铺的门店。
     */
    suspend fun initPage(value: Map<String, Any?>) {
        parseRouteParams(value)
        // The store id falls back twice, first to the shop service value and then to the current
        // shop read on IO. If both give 0, loadList clears the list.
        if (storeId <= 0L) {
            storeId = shopService.getStoreId()
            if (storeId <= 0L) {
                storeId = withContext(Dispatchers.IO) { shopService.getCurrentShop()?.storeId?.toLong() ?: 0L }
            }
        }
        loadList(false)
    }

    /**
     * 下拉刷新，重新加载第一页。
     */
    suspend fun refresh() {
        // Skipped while a request is running, so paging is not reset mid-load.
        if (isLoading) return
        currentPage = 1
        isLastPage = false
        refreshing = true
        loadList(true)
    }

    /**
     * 上拉加载更多，后续页追加到当前列表。
     */
    suspend fun loadMore() {
        // Needs a non-empty list, so more is only loaded after a first page has arrived.
        if (isLoading || isLastPage || list.isEmpty()) return
        loadingMore = true
        loadList(false)
    }

    /**
     * 点击试看记录，复制昵称并按平台打开对应应用。
     */
    suspend fun onVisitClick(context: Context) {
        if (customer.noValidVisitApp()) return
        if (customer.nickname.isNotBlank()) {
            Uni.setClipboardData(customer.nickname)
            Uni.showSuccessToast("已复制客户昵称")
        }
        // The WeChat path returns early and never reaches the scheme launch.
        if (customer.showWx()) {
            weChatService.openWeChatApp()
            return
        }
        openPlatformApp(context)
    }

    /**
     * 统一解析跨端传入的客户详情数据，兼容嵌套 customer 与平铺字段。
     */
    private fun parseRouteParams(value: Map<String, Any?>) {
        // 门店 ID 是查询试看记录的必要条件，统一按 Long 处理。
        storeId = value["storeId"].asLong(storeId)
        // 先读取嵌套的 customer 字段。
        val payload = parseCustomerFromValue(value["customer"])
            // 若对方页面直接平铺客户字段，则兜底把整个路由参数当作客户数据解析。
            ?: parseCustomerFromValue(value)
        // A null payload leaves the current customer unchanged. Otherwise the payload is merged
        // into the current customer rather than replacing it.
        if (payload != null) customer = customer.merge(payload)
    }

    /**
     * 按当前状态读取后端试看记录，页码保留在 state 中。
     */
    private suspend fun loadList(showPageLoading: Boolean) {
        if (isLoading) return
        val currentUserId = userService.runtimeUserId
        // When any id is missing, the list and flags are cleared without a request, and isLoading
        // is never set.
        if (customer.tid <= 0L || currentUserId <= 0L || storeId <= 0L) {
            list = emptyList()
            refreshing = false
            loadingMore = false
            return
        }
        if (showPageLoading) Uni.showLoading("加载中")
        isLoading = true
        try {
            val result = withContext(Dispatchers.IO) {
                shopPopularizePreviewService.getCustomerPreviewRecords(
                    CustomerPreviewRecordsRequest(
                        customer.tid,
                        currentUserId,
                        storeId,
                        currentPage,
                        pageSize
                    )
                )
            }
            if (result != null) {
                // On refresh the old list is cleared only after a non-null result, so it stays
                // visible if the request yields nothing.
                if (showPageLoading) list = emptyList()
                mergeRecords(result.list)
                isLastPage = result.pageInfo.isLastPage
                // For example, if the server reports page 2 and it is not the last, the next
                // request asks for page 3. On the last page the counter stays put and loadMore is
                // blocked.
                if (!isLastPage) currentPage = result.pageInfo.currentPage + 1
            }
        } finally {
            // Flags are reset even if the request throws. The exception still reaches the caller.
            if (showPageLoading) Uni.hideLoading()
            isLoading = false
            refreshing = false
            loadingMore = false
        }
    }

    /**
     * 合并新页记录并按 id 去重，避免刷新或重复回调时出现重复条目。
     */
    private fun mergeRecords(records: List<CustomerPreviewRecord>) {
        // The set starts with the ids already listed. seen.add returns false for repeats, which
        // also drops duplicates within the same page.
        val seen = list.map { it.id }.toMutableSet()
        val merged = list.toMutableList()
        records.forEach { item ->
            if (seen.add(item.id)) merged.add(item)
        }
        list = merged
    }

    // 按客户所在平台打开对应应用。
    private fun openPlatformApp(context: Context) {
        val scheme = when {
            customer.showDy() -> "snssdk1128://"
            customer.showKs() -> "kwai://"
            else -> ""
        }
        // Customers on neither platform produce a blank scheme, and nothing is launched.
        if (scheme.isBlank()) return
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(scheme)).apply {
                    // Needed because the context passed in may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (e: Exception) {
            // startActivity throws when no installed app handles the scheme. The user sees a toast
            // instead of a crash.
            Uni.showToast("暂无可用打开方式")
        }
    }
}
