/*
 * Loads one page of waiting approval entries from the server into Compose state. The filter
 * parameters are first resolved against the current user's defaults and written back to state, the
 * cache and the date button texts when they changed. The page number comes from how many items are
 * already loaded. The request is posted on the IO dispatcher and the response goes to updateList.
 * The loading and end flags double as guards against overlapping calls.
 */
package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Fetches one page of waiting approvals, retrying up to three times, and resets the
// loading flags when done.
internal suspend fun shenpiSelectLoadData(
    paramState: MutableState<SelectParam>,
    isLoadingState: MutableState<Boolean>,
    isEndState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    dataState: MutableState<List<SelectListItem>>,
    showEmptyState: MutableState<Boolean>,
    currentUserPersonState: MutableState<SelectPerson>,
    userDefaultsAppliedState: MutableState<Boolean>,
    startDateButtonText: MutableState<String>,
    endDateButtonText: MutableState<String>,
    refreshCurrentUserDefaults: MutableState<Boolean>,
    isReset: Boolean,
    param: SelectParam = paramState.value,
    clearDataOnSuccess: Boolean = true,
) {
    // A reset is dropped while isLoadingState is true; an append is dropped once the end flag or
    // the condition's last-page flag is set.
    if (isReset && isLoadingState.value) return
    if (!isReset && (isEndState.value || conditionState.value.isLastPage)) return

    if (isReset) {
        // The loading flag is raised only when existing data is to be replaced, so a first load
        // with an empty list leaves it false.
        isLoadingState.value = clearDataOnSuccess && dataState.value.isNotEmpty()
        showEmptyState.value = dataState.value.isEmpty()
    } else {
        // Setting the end flag during an append makes any concurrent append return at the guard
        // above until the finally block clears it.
        isEndState.value = true
    }

    try {
        var attempt = 0
        while (true) {
            try {
                val resolvedParam = applyCurrentUserDefaults(
                    currentUserPersonState,
                    userDefaultsAppliedState,
                    param,
                    currentUserPersonState.value,
                )
                // State, cache and date texts are written only on a real change, so an unchanged
                // parameter causes no extra state updates.
                if (resolvedParam != paramState.value) {
                    paramState.value = resolvedParam
                    cachedSelectParam = resolvedParam
                    syncDateButtonText(paramState, startDateButtonText, endDateButtonText, resolvedParam)
                }

                // Pages are 200 items, so 400 loaded items give ceil(2.0) + 1 = page 3, and 250
                // items give ceil(1.25) + 1 = page 3.
                val currentPage = if (isReset) 1 else ceil(dataState.value.size / 200.0).toInt() + 1
                val request = mapOf(
                    "userId" to getUserService().getRuntimeUserId(),
                    "bookId" to getBookService().getBookId(),
                    "type" to resolvedParam.type,
                    "proposer" to resolvedParam.proposer.toRouteMap(),
                    "approver" to resolvedParam.approver.toRouteMap(),
                    "startDate" to resolvedParam.startDate,
                    "endDate" to resolvedParam.endDate,
                    "currentPage" to currentPage,
                    "pageSize" to 200,
                )
                val res = withContext(Dispatchers.IO) {
                    getHttpManager().post<Map<String, Any?>>("bill/shenpi/getWaiting?", request)
                }
                // A non-200 response is thrown here so that it goes through the same retry path as
                // a network failure.
                if (res.responseCode() != 200) error(res.messageText("加载失败"))
                updateList(dataState, conditionState, refreshCurrentUserDefaults, isReset, res)
                break
            } catch (e: Exception) {
                // The first try plus three retries make four attempts, 500 ms apart, before the
                // toast is shown.
                if (attempt >= 3) {
                    Uni.showFailToast(e.message ?: "加载失败")
                    break
                }
                attempt += 1
                delay(500)
            }
        }
    } finally {
        // Runs after success, after the last failure and on cancellation, and clears only the
        // flags this call set.
        if (isReset) {
            isLoadingState.value = false
            showEmptyState.value = false
        } else {
            isEndState.value = false
        }
    }
}
