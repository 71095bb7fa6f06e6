package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 保存考勤状态
private suspend fun setClockStatus(
    logger: Logger,
    resultState: MutableState<String>,
    targetState: MutableState<MyCollectTargetUser>,
    bookState: MutableState<Book>,
    itemState: MutableState<StatisticsListItem>,
    typeState: MutableState<String>,
    flagState: MutableState<Boolean>,
    statisticsState: MutableState<MyStatisticsData>,
    dateState: MutableState<Long>,
    calendarState: MutableState<MyCollectCalendarDateInfo>,
    remarkState: MutableState<String>,
    positionState: MutableState<Int>
) {
    if (getResult(resultState).isBlank()) {
        Uni.showToast("请选择")
        return
    }
    // The request is never sent unless both ids are positive.
    if (getTarget(targetState).userId <= 0L || getCurrentBook(bookState).bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }

    Uni.showLoading("正在修改...")

    try {
        val json = withContext(Dispatchers.IO) {
            val params = mapOf(
                "userId" to getTarget(targetState).userId,
                "bookId" to getCurrentBook(bookState).bookId,
                "status" to getResult(resultState),
                "date" to itemDate(getItem(itemState)),
                "type" to getType(typeState)
            )
            httpManager.post("attendance/set/clockStatus", params)
        }

        // The loader is hidden before the response code is checked, so both the error and success
        // toasts show without it.
        Uni.hideLoading()

        val code = responseCode(json)
        if (code != 200) {
            Uni.showToast(responseMsg(json, "修改失败"))
            return
        }

        // Restores the defaults that chooseSetType overwrites, so the next edit starts from a
        // clean form.
        resultState.value = ""
        typeState.value = "上班"
        flagState.value = false

        Uni.showToast("修改成功")

        // 重新加载当月数据
        val date = getStatistics(statisticsState).date + "-01"
        getData(logger, dateState, bookState, calendarState, statisticsState, targetState, remarkState, positionState, date)
    } catch (err: Exception) {
        // An exception skips the hideLoading above, so the loader is closed here too. Exceptions
        // thrown by the reload are also caught here.
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/set/clockStatus error", err.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

// 考勤管理选择类型
private suspend fun chooseSetType(
    typeState: MutableState<String>,
    itemState: MutableState<StatisticsListItem>,
    remarkState: MutableState<String>,
    flagState: MutableState<Boolean>,
    item: StatisticsListItem,
    itemList: List<String>
) {
    val itemIndex = showActionSheetAwait(itemList)
    // A negative index leaves every state unchanged.
    if (itemIndex < 0) return

    // Only index 0 maps to 上班. Any other index becomes 下班.
    typeState.value = if (itemIndex == 0) "上班" else "下班"
    itemState.value = item
    remarkState.value = ""
    flagState.value = true
}
