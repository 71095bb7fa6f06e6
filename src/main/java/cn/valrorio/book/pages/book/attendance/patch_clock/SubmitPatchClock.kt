/*
 * Submits a patch clock request behind a loading dialog. On a non-200 code it toasts the error and
 * stays on the page; otherwise it clears the saved return state, toasts success and goes back.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun submitPatchClock(returnStateKey: String, logger: Logger, userId: Long, bookId: Long, subjectState: MutableState<String>, recordsState: MutableState<PatchClockRecords>, patchTypeState: MutableState<String>, locationState: MutableState<PatchClockLocation?>, imgListState: MutableState<List<String>>, remarksState: MutableState<String>, latestOnBack: State<() -> Unit>) {
  Uni.showLoading("正在打卡中...")
  try {
    // The request runs on the IO dispatcher, off the UI thread.
    val response = withContext(Dispatchers.IO) {
      requestPatchClockResponse(userId, bookId, subjectState, recordsState, patchTypeState, locationState, imgListState, remarksState)
    }
    Uni.hideLoading()
    if (response.responseCode() != 200) {
      Uni.showToast(response.responseMsg("打卡失败"))
      return
    }
    PageReturnStateStore.remove(returnStateKey)
    Uni.showToast("${subjectState.value}成功")
    // The 1.2-second pause leaves the success toast visible, and reading .value calls the newest
    // back handler.
    delay(1200)
    latestOnBack.value.invoke()
  } catch (e: Exception) {
    Uni.hideLoading()
    logger.error("[AttendancePatchClock] attendance/patch/clock error", e.message ?: "")
    Uni.showToast("网络异常，请稍后再试")
  }
}
