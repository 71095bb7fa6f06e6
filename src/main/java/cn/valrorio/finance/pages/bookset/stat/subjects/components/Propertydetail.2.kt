package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun StatSubjectsPropertydetailComponent(
    userId: Long,
    logger: Logger,
    onBack: () -> Unit = {},
    onResult: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    var routeData by remember { mutableStateOf(PropertyDetailRouteData()) }
    var title by remember { mutableStateOf("") }
    var queryParam by remember { mutableStateOf(PropertyDetailParam()) }
    var pageInfo by remember { mutableStateOf(PropertyDetailPageInfo()) }
    var rows by remember { mutableStateOf(emptyList<PropertyDetailRow>()) }
    var tabs by remember { mutableStateOf(emptyList<String>()) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    var currentBsId by remember { mutableLongStateOf(0L) }

    // Keeps the current page in the per-bookset cache so it can be restored later.
    fun savePageState() {
        currentBsId.takeIf { it > 0L }?.let { targetBsId ->
            if (queryParam.code.isBlank()) return
            PropertyDetailPageStateCache.save(
                PropertyDetailPageSnapshot(
                    targetBsId,
                    queryParam.code,
                    title,
                    routeData,
                    queryParam,
                    pageInfo,
                    rows,
                    tabs
                )
            )
        }
    }

    val listState = rememberLazyListState()
    val showBackTop by remember {
        // The back-to-top control appears past the first item or 50 px into it.
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 50 }
    }

    // Resolves the bookset id from the manager service, falling back to the last stored one.
    suspend fun ensureContext(): Long {
        val serviceBsId = getBooksetManagerService().getCurrentBsId()
        if (serviceBsId > 0L) {
            currentBsId = serviceBsId
            return serviceBsId
        }
        // A failed storage read is treated as "no bookset" (0) rather than thrown.
        val storedBsId = runCatching {
            StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong()
        }.getOrDefault(0L)
        currentBsId = storedBsId
        return storedBsId
    }

    fun updateList(mode: String, data: Map<String, Any?>?) {
        val list = data?.get("subjects").asList().mapNotNull { it.asMap()?.toPropertyDetailRow() }
        val info = data?.get("pageInfo").asMap()?.toPropertyDetailPageInfo()
            ?: PropertyDetailPageInfo(pageSize = pageInfo.pageSize)
        // Only "reload" and "refresh" replace the list. Every other mode merges the new page into
        // the existing rows.
        rows = if (mode != "reload" && mode != "refresh") mergeRows(rows, list) else list
        pageInfo = info
        savePageState()
    }

    suspend fun getList(mode: String): Boolean {
        // An id of 0 means unresolved, so resolution is retried on every call until it succeeds.
        val targetBsId = currentBsId.takeIf { it > 0L } ?: ensureContext()
        // Returns false without sending a request when the user, bookset or subject code is
        // missing.
        if (userId <= 0L || targetBsId <= 0L || queryParam.code.isBlank()) {
            return false
        }
        // Refresh and reload start over; otherwise continue after the rows already loaded.
        val nextPageNum = if (mode != "refresh" && mode != "reload") {
            // Refresh and reload always ask for page 1. Other modes derive the next page from the
            // rows already held and the current pageSize.
            rows.size.floorPage(pageInfo.pageSize) + 1
        } else {
            1
        }
        // pageNum is stored before the request, so it stays advanced even when the request fails
        // or returns a non-200 code.
        pageInfo = pageInfo.copy(pageNum = nextPageNum)
        return try {
            val response = withContext(Dispatchers.IO) {
                getHttpManager().post(
                    "finance/stat/subject/query",
                    mapOf(
                        "uid" to userId,
                        "bsId" to targetBsId,
                        "sdate" to queryParam.sdate,
                        "edate" to queryParam.edate,
                        "code" to queryParam.code,
                        "keyword" to queryParam.keyword,
                        "desc" to queryParam.desc,
                        "pageNum" to nextPageNum,
                        "pageSize" to pageInfo.pageSize
                    )
                )
            }
            if (response.responseCode() == 200) {
                updateList(mode, response["data"].asMap())
                true
            } else {
                false
            }
        } catch (e: Exception) {
            logger.error("[StatSubjectsPropertydetail] getList failed", e.message ?: e)
            false
        }
    }
}
