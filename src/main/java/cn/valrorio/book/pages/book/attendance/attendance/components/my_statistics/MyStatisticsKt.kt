package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val ignoreEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }

private fun readLongState(state: MutableLongState): Long = state.longValue
private fun readGroups(state: MutableState<List<MyStatisticsGroupNode>>) = state.value
private fun readSetting(state: MutableState<MyStatisticsAttendanceSettingLite>) = state.value
private fun readClockItems(state: MutableState<List<CalendarClockItem>>) = state.value
private fun readMonthData(state: MutableState<MonthData>) = state.value
private fun readDayRecords(state: MutableState<DayRecords>) = state.value
private fun readString(state: MutableState<String>) = state.value
private suspend fun getGroups(
    logger: Logger,
    state: MutableState<List<MyStatisticsGroupNode>>
){
    val userId = getUserService().user.userId
    val bookId = getBookManagerService().book.bookId
    // Without a positive user id and book id, no request is sent and the list is cleared.
    if (userId <= 0L || bookId <= 0L) {
        setGroups(state, emptyList())
        return
    }
    try {
        // Only the request runs on the IO dispatcher; the state is written back on the caller's
        // context.
        val map: Map<String, Any?> = withContext(Dispatchers.IO) {
            getHttpManager().post("attendance/group/list", mapOf("userId" to userId, "bookId" to bookId))
        }
        // Any code other than 200 is treated like a failure and shows an empty list.
        val list = if (responseCode(map) == 200) parseGroupList(unwrapData(map["data"])) else emptyList()
        setGroups(state, list)
    } catch (error: Exception) {
        logger.error("[AttendanceMyStatistics] attendance/group/list error", error.message ?: "")
        setGroups(state, emptyList())
    }
}

private suspend fun getAttendanceSetting(
    logger: Logger,
    state: MutableState<MyStatisticsAttendanceSettingLite>
) {
    val userId = getUserService().user.userId
    val bookId = getBookManagerService().book.bookId
    if (userId <= 0L || bookId <= 0L) {
        setAttendanceSetting(state, MyStatisticsAttendanceSettingLite())
        return
    }

    try {
        val map: Map<String, Any?> = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "attendance/get/setting",
                mapOf("userId" to userId, "bookId" to bookId, "groupId" to 0L)
            )
        }
        // A non-200 reply returns without touching the state, so the previously shown setting
        // stays in place; the catch below keeps it too, unlike the group and clock loaders, which
        // clear their state.
        if (responseCode(map) != 200) return
        val data = asMap(unwrapData(map["data"])) ?: emptyMap()
        // Use the nested "setting" map when it has entries, otherwise the data map itself
        val settingMap = (asMap(data["setting"]) ?: emptyMap()).ifEmpty { data }
        // A missing or blank status falls back to "关闭", so the setting always carries a non-blank
        // status.
        val status = firstString(settingMap, "status").ifBlank { "关闭" }
        val groupId = firstLong(settingMap, "groupId")
        setAttendanceSetting(state, MyStatisticsAttendanceSettingLite(status = status, groupId = groupId))
    } catch (error: Exception) {
        logger.error("[AttendanceMyStatistics] attendance/get/setting error", error.message ?: "")
    }
}
private suspend fun getClockDates(
    logger: Logger,
    dayState: MutableState<DayRecords>,
    clockState: MutableState<List<CalendarClockItem>>,
    targetDate: String
) {
    val userId = getUserService().user.userId
    val bookId = getBookManagerService().book.bookId
    // A blank target date also skips the request and clears the clock items.
    if (userId <= 0L || bookId <= 0L || targetDate.isBlank()) {
        setClockItems(clockState, emptyList())
        return
    }
    try {
        val map: Map<String, Any?> = withContext(Dispatchers.IO) {
            getHttpManager().post(
                "attendance/get/clockDates",
                mapOf("userId" to userId, "bookId" to bookId, "date" to targetDate)
            )
        }
        val list = if (responseCode(map) == 200) parseClockList(unwrapData(map["data"])) else emptyList()
        setClockItems(clockState, list)
    } catch (error: Exception) {
        logger.error("[AttendanceMyStatistics] attendance/get/clockDates error", error.message ?: "")
        setClockItems(clockState, emptyList())
    }
}
