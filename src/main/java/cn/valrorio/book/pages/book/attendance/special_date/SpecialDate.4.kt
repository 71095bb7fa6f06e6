package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part 4 of 7 of the special-date attendance page's top-level helpers:
// the date-picker result handling, the modify, add and delete click handlers, and the
// save routine with the helper that launches it. Members declared in other parts and
// used here:
//   private fun readBook(state: MutableState<Book>): Book
//   private fun readGroup(state: MutableState<SpecialDateGroupData>): SpecialDateGroupData
//   private fun readSettingData(state: MutableState<SpecialDateSettingData>): SpecialDateSettingData
//   private fun readSpecialDates(state: MutableState<List<String>>): List<String>
//   private fun readPickType(state: MutableState<SpecialDatePickType>): SpecialDatePickType
//   private fun readSelectedIndex(state: MutableIntState): Int
//   private fun toSpecialDateSettingData(map: Map<String, Any?>, fallbackGroupId: Long): SpecialDateSettingData
//   fun sortSpecialDates(list: List<String>): List<String>
//   private fun normalizeDate(text: String): String
//   private fun currentDateText(): String
//   private fun responseCode(map: Map<String, Any?>): Int
//   private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String
//   private fun readCallback(state: State<() -> Unit>): () -> Unit
//   private fun writeSettingData(state: MutableState<SpecialDateSettingData>, data: SpecialDateSettingData)
//   private fun writeSpecialDates(state: MutableState<List<String>>, list: List<String>)
//   private fun writePickType(state: MutableState<SpecialDatePickType>, type: SpecialDatePickType)
//   private fun writeSelectedIndex(state: MutableIntState, i: Int)
//   private fun openDatePicker(controller, pickType, specialDates, selectedIndex, settingData, initialDate: String)
private sealed interface DateListUpdate {
    data object Nothing : DateListUpdate
    data class Set(val dates: List<String>) : DateListUpdate
    data class Add(val date: String) : DateListUpdate
}

private fun onDatePicked(
    pickType: MutableState<SpecialDatePickType>,
    specialDates: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    settingData: MutableState<SpecialDateSettingData>,
    result: PickerResult,
) {
    val dateText = normalizeDate(result.label)
    if (dateText.isBlank()) {
        writePickType(pickType, SpecialDatePickType.NONE)
        return
    }

    // A date already in the list is rejected in every mode, so modifying an entry to its own
    // current date also shows this toast and changes nothing.
    if (specialDates.value.contains(dateText)) {
        Uni.showToast("此日期已设置")
        writePickType(pickType, SpecialDatePickType.NONE)
        return
    }

    val update = when (pickType.value) {
        SpecialDatePickType.ADD -> DateListUpdate.Add(dateText)
        SpecialDatePickType.MODIFY ->
            if (selectedIndex.value in specialDates.value.indices) {
                DateListUpdate.Set(
                    specialDates.value.toMutableList().also { list -> list[selectedIndex.value] = dateText },
                )
            } else {
                DateListUpdate.Nothing
            }

        // With no pick in progress, the current list is just written back after sorting.
        SpecialDatePickType.NONE -> DateListUpdate.Set(specialDates.value)
    }.let { updateType ->
        when (updateType) {
            is DateListUpdate.Add -> specialDates.value + updateType.date
            is DateListUpdate.Set -> updateType.dates
            DateListUpdate.Nothing -> null
        }
    }?.let(::sortSpecialDates)

    // A modify with an out-of-range index leaves everything untouched.
    if (update == null) {
        return
    }

    // The list and the setting data are always written together so they hold the same sorted
    // dates.
    writeSpecialDates(specialDates, update)
    writeSettingData(settingData, settingData.value.withSpecialDate(update))
    writePickType(pickType, SpecialDatePickType.NONE)
}

private fun onDatePickerDismissed(pickType: MutableState<SpecialDatePickType>) {
    writePickType(pickType, SpecialDatePickType.NONE)
}

private fun onModifyClick(
    specialDates: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    pickType: MutableState<SpecialDatePickType>,
    controller: DatePickerController,
    settingData: MutableState<SpecialDateSettingData>,
    index: Int,
) {
    if (index !in specialDates.value.indices) return
    // onDatePicked reads this index to know which entry to replace, so it must be set before the
    // picker opens.
    writeSelectedIndex(selectedIndex, index)
    writePickType(pickType, SpecialDatePickType.MODIFY)
    openDatePicker(
        controller = controller,
        pickType = pickType,
        specialDates = specialDates,
        selectedIndex = selectedIndex,
        settingData = settingData,
        initialDate = specialDates.value[index],
    )
}

private fun onDeleteClick(
    specialDates: MutableState<List<String>>,
    settingData: MutableState<SpecialDateSettingData>,
    index: Int,
) {
    if (index !in specialDates.value.indices) return

    // The list is sorted again after the removal, the same way as after a pick.
    val next = specialDates.value.toMutableList().also { list -> list.removeAt(index) }
    val sorted = sortSpecialDates(next)
    writeSpecialDates(specialDates, sorted)
    writeSettingData(settingData, settingData.value.withSpecialDate(sorted))
}

private fun onAddClick(
    pickType: MutableState<SpecialDatePickType>,
    controller: DatePickerController,
    specialDates: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    settingData: MutableState<SpecialDateSettingData>,
) {
    writePickType(pickType, SpecialDatePickType.ADD)
    openDatePicker(
        controller = controller,
        pickType = pickType,
        specialDates = specialDates,
        selectedIndex = selectedIndex,
        settingData = settingData,
        initialDate = currentDateText(),
    )
}

private suspend fun onSaveClick(
    logger: Logger,
    book: MutableState<Book>,
    group: MutableState<SpecialDateGroupData>,
    specialDates: MutableState<List<String>>,
    settingData: MutableState<SpecialDateSettingData>,
    onFinished: State<() -> Unit>,
) {
    val userId = getUserService().user.userId
    val bookId = readBook(book).bookId
    val groupId = readGroup(group).groupId

    // This check runs before the loading indicator is shown, so returning here needs no
    // hideLoading.
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }

    // The sorted dates are fixed once here and used for the request body, the local state and the
    // event, so all three match.
    val sortedDates = sortSpecialDates(readSpecialDates(specialDates))
    val body = readSettingData(settingData)
        .copy(groupId = groupId)
        .withSpecialDate(sortedDates)
        .toMap()

    Uni.showLoading("保存中...")
    try {
        // The HTTP post runs on the IO dispatcher, and execution returns to the caller's context
        // afterwards.
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post(
                path = "attendance/group/setting/upt",
                body = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "setting" to body,
                    "groupId" to groupId,
                ),
            )
        }

        val code = responseCode(response)
        // On any code other than 200, local state is left as it was and only the server message,
        // or the default text, is shown.
        if (code != 200) {
            Uni.showToast(responseMsg(response, "保存失败"))
            return
        }

        writeSpecialDates(specialDates, sortedDates)
        // The saved map is turned back into setting data, with groupId as the fallback group id.
        writeSettingData(settingData, toSpecialDateSettingData(body, groupId).withSpecialDate(sortedDates))
        // The event is sticky, so a subscriber that registers later still receives the saved
        // dates.
        EventUtil.fireSticky("worktime.specialDate", mapOf("specialDate" to sortedDates))
        Uni.showToast("保存成功")
        // onFinished runs one second after the success toast.
        delay(1000)
        readCallback(onFinished).invoke()
    } catch (error: Exception) {
        logger.error("[AttendanceSpecialDate] attendance/group/setting/upt error", error.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // This runs on every path after showLoading: success, a non-200 code, or an exception.
        Uni.hideLoading()
    }
}
private fun launchSpecialDateSave(
    scope: CoroutineScope,
    logger: Logger,
    book: MutableState<Book>,
    group: MutableState<SpecialDateGroupData>,
    specialDates: MutableState<List<String>>,
    settingData: MutableState<SpecialDateSettingData>,
    onFinished: State<() -> Unit>,
) {
    scope.launch {
        onSaveClick(logger, book, group, specialDates, settingData, onFinished)
    }
}
