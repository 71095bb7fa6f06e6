package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("WholesalePublished")

// Fetches a page of published cars for "load", "reload" or "refresh" and updates the screen state.
suspend fun loadData(
    paramState: MutableState<PublishedParam>,
    loadingMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    lastPageState: MutableState<Boolean>,
    pendingReloadParamState: MutableState<PublishedParam?>,
    lastReachEndIndexState: MutableIntState,
    carListState: MutableState<List<PublishedCarRow>>,
    conditionState: MutableState<PublishedCondition?>,
    scope: CoroutineScope,
    carListState2: LazyListState,
    action: String,
    param: PublishedParam,
) {
    val isBusy = readLoadingMore(loadingMoreState) || readLoading(loadingState) || readRefreshing(
        refreshingState
    )
    if (action == "load" && (isBusy || readLastPage(lastPageState))) return
    if (action == "reload" && isBusy) {
        // A reload while busy is queued, not dropped. The running call's finally block starts it,
        // and a later reload overwrites an earlier queued one.
        writePendingReloadParam(pendingReloadParamState, param.copy(pageIndex = 1))
        return
    }
    // Unlike reload, a refresh while busy is simply dropped.
    if (action == "refresh" && isBusy) return

    val originPageIndex = param.pageIndex
    // Only "load" advances the page; reload and refresh restart at 1.
    val nextPageIndex = if (action == "load") originPageIndex + 1 else 1
    val requestParam = param.copy(userId = getUserService().getRuntimeUserId(), pageIndex = nextPageIndex, pageSize = 20)
    // Written before the request, so concurrent readers see the page being fetched.
    writeParam(paramState, requestParam)

    if (action == "load") {
        writeLoadingMore(loadingMoreState, true)
    } else if (action == "refresh") {
        writeRefreshing(refreshingState, true)
        writeLoadingMore(loadingMoreState, false)
        writeLastReachEndIndex(lastReachEndIndexState, -1)
    } else {
        writeLoading(loadingState, true)
        writeRefreshing(refreshingState, false)
        writeLoadingMore(loadingMoreState, false)
        writeLastPage(lastPageState, false)
        writeLastReachEndIndex(lastReachEndIndexState, -1)
    }

    try {
        // With no runtime user, show an empty, final list without requesting. The finally block
        // still clears the flags.
        if (requestParam.userId <= 0) {
            writeCarList(carListState, emptyList())
            writeLastPage(lastPageState, true)
            return
        }

        val response = requestPublishedCars(requestParam)

        // A reload was queued while this request ran; its result is dropped.
        if (readPendingReloadParam(pendingReloadParamState) != null) {
            return
        }

        if (response == null) {
            if (action == "load") {
                // Undo the page advance so the next load retries the same page. For example,
                // origin 3 requests 4, then the param goes back to 3.
                writeParam(paramState, requestParam.copy(pageIndex = originPageIndex))
            }
            return
        }

        if (response.condition != null) {
            writeCondition(conditionState, response.condition)
        }

        val nextCarRows = response.cars.map {
                val row = it
                PublishedCarRow(
                    id = row["id"].asLong(row["billId"].asLong(row["carId"].asLong())),
                    data = row
                )
            }

        val nextList: List<PublishedCarRow> = if (action == "load") {
            readCarList(carListState) + nextCarRows
        } else {
            nextCarRows
        }
        writeCarList(carListState, nextList)
        // Without an explicit flag, a short page ends the list: 13 rows against a pageSize of 20
        // counts as last.
        writeLastPage(lastPageState, response.isLastPage ?: (nextCarRows.size < requestParam.pageSize))
    } catch (error: Exception) {
        // With a reload pending, the param is left alone because the queued reload replaces it.
        if (action == "load" && readPendingReloadParam(pendingReloadParamState) == null) {
            writeParam(paramState, requestParam.copy(pageIndex = originPageIndex))
        }
        logger.error("[WholesalePublished] loadData error", error.message)
    } finally {
        writeLoading(loadingState, false)
        writeRefreshing(refreshingState, false)
        writeLoadingMore(loadingMoreState, false)
        // Cleared before relaunching, or the relaunched reload would find its own param still
        // pending and drop its result.
        val pendingReloadParam = readPendingReloadParam(pendingReloadParamState)
        if (pendingReloadParam != null) {
            writePendingReloadParam(pendingReloadParamState, null)
            scope.launch {
                if (readCarList(carListState).isNotEmpty()) {
                    carListState2.scrollToItem(0)
                }
                loadData(
                    paramState,
                    loadingMoreState,
                    loadingState,
                    refreshingState,
                    lastPageState,
                    pendingReloadParamState,
                    lastReachEndIndexState,
                    carListState,
                    conditionState,
                    scope,
                    carListState2,
                    "reload",
                    pendingReloadParam
                )
            }
        }
    }
}
