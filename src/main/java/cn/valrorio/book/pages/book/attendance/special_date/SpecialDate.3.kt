package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun emptyCallback(): Unit = Unit

private fun ignoreStringAndMap(url: String, data: Map<String?, Any?>): Unit = Unit

// Accessors for the page's state holders.
private fun readBook(key: MutableState<Book>): Book = key.value
private fun readGroup(key: MutableState<SpecialDateGroupData>): SpecialDateGroupData = key.value
private fun readSetting(key: MutableState<SpecialDateSettingData>): SpecialDateSettingData = key.value
private fun readSpecialDates(key: MutableState<List<String>>): List<String> = key.value
private fun readPickType(key: MutableState<SpecialDatePickType>): SpecialDatePickType = key.value
private fun readPickCount(key: MutableIntState): Int = key.intValue
private fun readBoolean(key: MutableState<Boolean>): Boolean = key.value
private fun writeBoolean(key: MutableState<Boolean>, next: Boolean) { key.value = next }

private fun syncAppState(bookKey: MutableState<Book>) {
    setBook(bookKey, bookManagerService.book.copy())
}

private fun applySetting(
    settingKey: MutableState<SpecialDateSettingData>,
    specialDatesKey: MutableState<List<String>>,
    data: SpecialDateSettingData,
) {
    setSetting(settingKey, data)
    // Special dates are always stored sorted, whichever path supplied them.
    setSpecialDates(specialDatesKey, data.specialDate.sortSpecialDates())
}

private suspend fun loadSettingByGroupId(
    logger: Logger,
    bookKey: MutableState<Book>,
    groupKey: MutableState<SpecialDateGroupData>,
    settingKey: MutableState<SpecialDateSettingData>,
    specialDatesKey: MutableState<List<String>>,
) {
    val userId = userService.user.userId
    val bookId = readBook(bookKey).bookId
    val groupId = readGroup(groupKey).groupId
    // Any non-positive id skips the request and leaves the current (default) setting in place.
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) return
    
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/get/setting",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "groupId" to groupId
                )
            )
        }
        // A non-200 response, an empty setting or an exception (logged below) all keep the state
        // unchanged.
        if (res.responseCode() != 200) return
        val rootData = res["data"].unwrapData().asMap() ?: emptyMap()
        // Prefer a non-empty nested "setting" map over the data map itself.
        val setting = rootData["setting"].asMap()?.takeIf { it.isNotEmpty() } ?: rootData
        if (setting.isNotEmpty()) {
            applySetting(settingKey, specialDatesKey, setting.toSpecialDateSettingData(groupId))
        }
    } catch (err: Exception) {
        logger.error("[AttendanceSpecialDate] attendance/get/setting error", err.message ?: "")
    }
}

private fun parseParams(
    params: Map<String, Any?>,
    scope: CoroutineScope,
    errorCallbackRef: State<() -> Unit>,
    groupKey: MutableState<SpecialDateGroupData>,
    settingKey: MutableState<SpecialDateSettingData>,
    specialDatesKey: MutableState<List<String>>,
    logger: Logger,
    bookKey: MutableState<Book>,
) {
    // Params may arrive wrapped in a "param" map or flat; both shapes are read the same way.
    val rawParam = params["param"].asMap() ?: params
    val rawSettingData = rawParam["setting"].asMap() ?: emptyMap()
    val settingGroup = rawSettingData["group"].asMap() ?: emptyMap()
    val explicitGroupId = rawParam["groupId"].asLong()
    val explicitSettingGroupId = rawSettingData["groupId"].asLong()
    val nestedSettingGroupId = settingGroup["groupId"].asLong()
    // The first positive id wins, in this order: the top-level "groupId", then "setting.groupId",
    // then "setting.group.groupId". Zero, negative or unreadable values fall through to the next
    // source.
    val groupId =
        when {
            explicitGroupId > 0L -> explicitGroupId
            explicitSettingGroupId > 0L -> explicitSettingGroupId
            nestedSettingGroupId > 0L -> nestedSettingGroupId
            else -> 0L
        }
    
    // Without a positive group id the page cannot load or save a setting, so it reports the error
    // and stops before touching any state.
    if (groupId <= 0L) {
        Uni.showToast("参数错误")
        errorCallback(errorCallbackRef).invoke()
        return
    }
    setGroup(groupKey, SpecialDateGroupData(groupId = groupId))
    
    // A setting passed in by the caller is used as is, and no request is made.
    if (rawSettingData.isNotEmpty()) {
        applySetting(settingKey, specialDatesKey, rawSettingData.toSpecialDateSettingData(groupId))
        return
    }

    // Defaults are applied first so the page has values while the request runs. A successful fetch
    // later overwrites them.
    applySetting(
        settingKey,
        specialDatesKey,
        createDefaultSpecialDateSettingMap(groupId).toSpecialDateSettingData(groupId),
    )
    scope.launch {
        loadSettingByGroupId(logger, bookKey, groupKey, settingKey, specialDatesKey)
    }
}

private fun openDatePicker(
    controller: DatePickerController,
    pickTypeKey: MutableState<SpecialDatePickType>,
    specialDatesKey: MutableState<List<String>>,
    pickCountKey: MutableIntState,
    settingKey: MutableState<SpecialDateSettingData>,
    initialText: String,
) {
    // Picks range from 1970-01-01 to the last day of the current year. A blank initial value opens
    // on today.
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            initialValue = initialText.ifBlank { currentDateText() },
            minDate = "1970-01-01",
            maxDate = "${LocalDate.now().year}-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            onConfirm = { onDatePicked(pickTypeKey, specialDatesKey, pickCountKey, settingKey, it) },
            onDismiss = { onDatePickerDismissed(pickTypeKey) },
        ),
    )
}
