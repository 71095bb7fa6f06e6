package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.ceil

// Loads one page of pending churu entries into the list state. A failed attempt is retried
// up to three times, 500 ms apart, before a failure toast is shown.
private suspend fun loadData(
    isRunning: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    list: MutableState<List<SelectChuruListItem>>,
    isEmpty: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    initialized: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    hasNext: MutableState<Boolean>,
    retry: MutableState<Int>,
    reset: Boolean,
) {
    // A reset is dropped while another reset runs. A load-more is dropped while one is in flight
    // or once the last page is reached.
    if (reset && isRunning(isRunning)) return
    if (!reset && (isLoadingMore(isLoadingMore) || condition(condition).isLastPage)) return
    if (reset) {
        setRunning(isRunning, true)
        setEmptyFlag(isEmpty, items(list).isEmpty())
    } else {
        setLoadingMore(isLoadingMore, true)
    }
    var attempt = 0
    try {
        while (true) {
            try {
                val currentParam = applyCurrentUserDefaults(initialized, paramOf(param))
                // The param state and date button text are written only when the user defaults
                // changed the param.
                if (currentParam != paramOf(param)) {
                    setParam(param, currentParam)
                    syncDateButtonText(
                        param,
                        startDateText,
                        endDateText,
                        currentParam,
                    )
                }
                // Next page follows from the loaded count at 200 per page, e.g. 400 items gives
                // page 3. A reset always restarts at page 1.
                val requestPage = if (reset) 1 else ceil(items(list).size / 200.0).toInt() + 1
                val request = mapOf(
                    "userId" to userService.runtimeUserId,
                    "bookId" to bookService.bookId,
                    "type" to currentParam.type,
                    "proposer" to currentParam.proposer.toRouteMap(),
                    "approver" to currentParam.approver.toRouteMap(),
                    "startDate" to currentParam.startDate,
                    "endDate" to currentParam.endDate,
                    "currentPage" to requestPage,
                    "pageSize" to 200,
                )
                val response = withContext(Dispatchers.IO) {
                    httpManager.post("bill/churu/getWaiting?", request)
                }
                if (responseCode(response) == 200) {
                    updateList(list, condition, hasNext, reset, response)
                    setRetryCount(retry, 0)
                    break
                }
                // A non-200 code is thrown so it goes through the same retry path as a network
                // error.
                throw IllegalStateException(messageText(response, "加载失败").toString())
            } catch (error: Exception) {
                // One initial attempt plus up to three retries, so four requests at most.
                if (attempt < 3) {
                    attempt++
                    setRetryCount(retry, attempt)
                    delay(500)
                } else {
                    setRetryCount(retry, 0)
                    Uni.showFailToast(error.message ?: "加载失败")
                    break
                }
            }
        }
    } finally {
        // Runs on every exit, so the loading and empty flags never stay set after success, final
        // failure or an exception.
        setRunning(isRunning, false)
        setEmptyFlag(isEmpty, false)
        setLoadingMore(isLoadingMore, false)
    }
}
