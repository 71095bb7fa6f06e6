/*
 * Renders a settings page for one attendance group's clock-in schedule and saves each edit to the
 * server: workdays, start and end times, late and absent thresholds, and special dates. Launch
 * parameters are parsed into groupIdState and settingState. Payloads from the week and
 * special-date pages are then merged into settingState, both as sticky events and as live events.
 * Start and end times use two SelectBoth pickers that preview into settingState while scrolling,
 * keep start no later than end, save on confirm and restore a snapshot on cancel or hide. Both
 * threshold rows share one LabelPicker whose confirm handler keeps late below absent before
 * saving. The helpers at the end coerce loosely typed map and JSON values into maps, strings,
 * numbers and lists.
 */
package cn.valrorio.book.pages.book.attendance.work_time

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.SelectBoth
import cn.valrorio.common.components.SelectBothController
import cn.valrorio.common.components.SelectBothOpenParams
import cn.valrorio.common.components.SelectBothOptionInputItem
import cn.valrorio.common.components.SelectBothResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberSelectBothAdjustmentBlinkState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoint that modifyAttendanceSetting posts the whole setting map to, together with userId,
 * bookId and groupId.
 */
private const val API_SETTING_UPDATE = "attendance/group/setting/upt"
/**
 * Route opened by openWeekPage; that page's result comes back through the "worktime.week" event
 * handled in the page composable.
 */
private const val ROUTE_WORKTIME_WEEK = "pages/book/attendance/work_time/week"
/**
 * Route opened by openSpecialDatePage; its result comes back through the "worktime.specialDate"
 * event.
 */
private const val ROUTE_SPECIAL_DATE = "pages/book/attendance/special_date/special_date"

/**
 * Five workday labels used as the "week" entry of createDefaultWorkTimeSettingMap when a group has
 * no setting yet.
 */
internal val defaultWeekList = listOf("一", "二", "三", "四", "五")

/**
 * Each of the four composables ahead of BookAttendanceWorkTimeWorkTimePage forwards every argument
 * unchanged to it, so callers using any of these names get the same page.
 */
@Composable
fun WorkTime(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWorkTimePage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun WorkTimePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWorkTimePage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun AttendanceWorkTimeWorkTimePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWorkTimePage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookAttendanceWorkTimeWorkTimePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookAttendanceWorkTimeWorkTimePage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Hosts all page state and wires the rows to the pickers. groupIdState and settingState are filled
 * from params and then changed by pickers and event payloads. timePickerEditSnapshot holds the
 * pre-edit times while a time picker is open. Every save reads bookState for the bookId and
 * groupIdState for the group.
 */
@Composable
fun BookAttendanceWorkTimeWorkTimePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Click handlers and effects read these delegates, so they always call the latest onBack and
    // onNavigate even though the effects themselves are not restarted when the callbacks change.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val logger = remember { Logger("AttendanceWorkTime") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val controller = remember { LabelPickerController() }
    val timePickerController = remember { SelectBothController() }
    val secondTimePickerController = remember { SelectBothController() }
    // Hour options run 00 to 23 and minute options 00 to 59, each zero-padded so that label and
    // value both match the "HH:mm" halves that timeToMinutes parses.
    val timeOptions = remember { buildTimeOptions(24) }
    val minuteOptions = remember { buildTimeOptions(60) }
    // Holds 121 items: "关闭" at index 0, then 1 to 120 minutes, with minute m at index m.
    val lateAbsentOptions = remember { buildLateAbsentOptions() }
    // Each blink flag follows triggerAdjustmentBlink and clearAdjustmentBlink on its controller.
    // It draws a red border on the matching row when applyTimeSelection has moved that time to
    // follow the other one.
    val startTimeBlink by rememberSelectBothAdjustmentBlinkState(timePickerController)
    val endTimeBlink by rememberSelectBothAdjustmentBlinkState(secondTimePickerController)
    // Only bookId is read from this state, when a save is posted; syncAppState refreshes it each
    // time params change.
    val bookState = remember { mutableStateOf(bookManagerService.book.copy()) }
    val groupIdState = remember { mutableStateOf(0L) }
    val settingState = remember { mutableStateOf(WorkTimeSettingData()) }
    // Non-null only between openTimePicker and a confirm, cancel or hide. cancelTimeSelection
    // rolls back to it, and its type field ties it to the picker that created it.
    val timePickerEditSnapshot = remember { mutableStateOf<WorkTimeEditSnapshot?>(null) }

    // Runs again whenever params change. parseParams must run before the sticky payloads are
    // applied, or it would overwrite the week and special-date lists that those payloads just
    // merged into settingState.
    LaunchedEffect(params) {
        syncAppState(bookState)
        parseParams(params, currentOnBack, groupIdState, settingState)
        EventUtil.consumeSticky("worktime.week")?.let {
            applyWeekPayload(settingState, it)
        }
        EventUtil.consumeSticky("worktime.specialDate")?.let {
            applySpecialDatePayload(settingState, it)
        }
    }

    // Keyed on Unit, so the two listeners are registered once for the page's time in composition.
    // onDispose removes them, so no handler writes into settingState after the page leaves.
    DisposableEffect(Unit) {
        val weekKey = EventUtil.on("worktime.week") { data ->
            applyWeekPayload(settingState, data)
        }
        val specialKey = EventUtil.on("worktime.specialDate") { data ->
            applySpecialDatePayload(settingState, data)
        }
        onDispose {
            EventUtil.off(weekKey)
            EventUtil.off(specialKey)
        }
    }

    // LabelPicker and both SelectBoth pickers come after the Column in this Box, so they are drawn
    // over the rows instead of being laid out below them.
    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "考勤打卡时间",
                onBackClick = currentOnBack
            )

            // weight(1f) gives the scrolling list all the height left under NavBar, so only the
            // rows scroll and the nav bar stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .background(colorResource(R.color.color_F0F0F0)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The workday row opens another page instead of a picker. The list chosen there
                // returns by event, and settingState.value.weekText() shows it.
                WorkTimeSettingRow(
                    title = "设置工作日",
                    value = settingState.value.weekText(),
                    iconSymbol = "\ueac3",
                    topGap = true,
                    onClick = {
                        openWeekPage(currentOnNavigate, groupIdState, settingState)
                    }
                )
                // The start and end rows both open the time pickers with the same arguments except
                // pickType, which chooses the controller, the current value and the default time.
                WorkTimeSettingRow(
                    title = "设置上班时间",
                    value = settingState.value.startTime(),
                    iconSymbol = "\ueab5",
                    topGap = true,
                    blinkBorderVisible = startTimeBlink,
                    onClick = {
                        openTimePicker(
                            timePickerController = timePickerController,
                            secondTimePickerController = secondTimePickerController,
                            options = timeOptions,
                            minuteOptions = minuteOptions,
                            settingState = settingState,
                            timePickerEditSnapshot = timePickerEditSnapshot,
                            pickType = WorkTimePickType.START
                        )
                    }
                )
                WorkTimeSettingRow(
                    title = "设置下班时间",
                    value = settingState.value.endTime(),
                    iconSymbol = "\ueab5",
                    topGap = true,
                    blinkBorderVisible = endTimeBlink,
                    onClick = {
                        openTimePicker(
                            timePickerController = timePickerController,
                            secondTimePickerController = secondTimePickerController,
                            options = timeOptions,
                            minuteOptions = minuteOptions,
                            settingState = settingState,
                            timePickerEditSnapshot = timePickerEditSnapshot,
                            pickType = WorkTimePickType.END
                        )
                    }
                )
                // Both threshold rows reuse the single LabelPicker controller; pickType decides
                // which field the confirm handler writes and which ordering rule it checks.
                WorkTimeSettingRow(
                    title = "迟到多久算正式迟到",
                    value = settingState.value.lateTypeText(),
                    iconSymbol = "\ueab5",
                    topGap = true,
                    bottomDivider = true,
                    onClick = {
                        openLateAbsentPicker(
                            controller = controller,
                            options = lateAbsentOptions,
                            settingState = settingState,
                            scope = scope,
                            logger = logger,
                            bookState = bookState,
                            groupIdState = groupIdState,
                            pickType = WorkTimePickType.LATE
                        )
                    }
                )
                WorkTimeSettingRow(
                    title = "迟到多久算旷工",
                    value = settingState.value.absentTypeText(),
                    iconSymbol = "\ueab5",
                    onClick = {
                        openLateAbsentPicker(
                            controller = controller,
                            options = lateAbsentOptions,
                            settingState = settingState,
                            scope = scope,
                            logger = logger,
                            bookState = bookState,
                            groupIdState = groupIdState,
                            pickType = WorkTimePickType.ABSENT
                        )
                    }
                )
                // value is always blank here, so WorkTimeSettingRow puts a spacer before the icon
                // instead of a text.
                WorkTimeSettingRow(
                    title = "设置特殊日期不打卡",
                    value = "",
                    iconSymbol = "\ueac3",
                    topGap = true,
                    onClick = {
                        openSpecialDatePage(currentOnNavigate, groupIdState, settingState)
                    }
                )

                Spacer(Modifier.height(80.dp))
            }
        }

        LabelPicker(controller = controller)

        // This picker edits the start time. Scrolling writes an unsaved preview, confirm saves,
        // and both cancel and hide roll back through the snapshot taken by openTimePicker.
        SelectBoth(
            controller = timePickerController,
            onValueChange = { value ->
                applyTimeSelection(
                    endTimeController = secondTimePickerController,
                    startTimeController = timePickerController,
                    settingState = settingState,
                    scope = scope,
                    logger = logger,
                    bookState = bookState,
                    groupIdState = groupIdState,
                    pickType = WorkTimePickType.START,
                    value = value,
                    shouldSave = false
                )
            },
            onConfirm = { value ->
                confirmTimeSelection(
                    endTimeController = secondTimePickerController,
                    startTimeController = timePickerController,
                    settingState = settingState,
                    scope = scope,
                    logger = logger,
                    bookState = bookState,
                    groupIdState = groupIdState,
                    timePickerEditSnapshot = timePickerEditSnapshot,
                    pickType = WorkTimePickType.START,
                    result = value
                )
            },
            onCancel = {
                cancelTimeSelection(
                    primaryController = timePickerController,
                    adjustingController = secondTimePickerController,
                    timePickerEditSnapshot = timePickerEditSnapshot,
                    settingState = settingState,
                    pickType = WorkTimePickType.START
                )
            },
            onHide = {
                cancelTimeSelection(
                    primaryController = timePickerController,
                    adjustingController = secondTimePickerController,
                    timePickerEditSnapshot = timePickerEditSnapshot,
                    settingState = settingState,
                    pickType = WorkTimePickType.START
                )
            }
        )
        // Wired like the start picker, but with pickType END. Rolling back needs a snapshot whose
        // type is END, so this picker never undoes an edit made in the other one.
        SelectBoth(
            controller = secondTimePickerController,
            onValueChange = { value ->
                applyTimeSelection(
                    endTimeController = secondTimePickerController,
                    startTimeController = timePickerController,
                    settingState = settingState,
                    scope = scope,
                    logger = logger,
                    bookState = bookState,
                    groupIdState = groupIdState,
                    pickType = WorkTimePickType.END,
                    value = value,
                    shouldSave = false
                )
            },
            onConfirm = { value ->
                confirmTimeSelection(
                    endTimeController = secondTimePickerController,
                    startTimeController = timePickerController,
                    settingState = settingState,
                    scope = scope,
                    logger = logger,
                    bookState = bookState,
                    groupIdState = groupIdState,
                    timePickerEditSnapshot = timePickerEditSnapshot,
                    pickType = WorkTimePickType.END,
                    result = value
                )
            },
            onCancel = {
                cancelTimeSelection(
                    primaryController = timePickerController,
                    adjustingController = secondTimePickerController,
                    timePickerEditSnapshot = timePickerEditSnapshot,
                    settingState = settingState,
                    pickType = WorkTimePickType.END
                )
            },
            onHide = {
                cancelTimeSelection(
                    primaryController = timePickerController,
                    adjustingController = secondTimePickerController,
                    timePickerEditSnapshot = timePickerEditSnapshot,
                    settingState = settingState,
                    pickType = WorkTimePickType.END
                )
            }
        )
    }
}

/**
 * Takes a fresh copy() of the book held by bookManagerService, so a save posts the current bookId.
 */
private fun syncAppState(bookState: MutableState<Book>) {
    bookState.value = bookManagerService.book.copy()
}

/**
 * Resolves the group id and the initial setting from the launch map. If params holds a map under
 * "param", that map is read instead. groupId is looked up in order: param.groupId,
 * param.group.groupId, param.setting.groupId, param.setting.group.groupId. The first value above
 * zero wins; strings are parsed by asLong. For example, {"param": {"setting": {"group":
 * {"groupId": "7"}}}} gives 7. If no value is positive, the page shows a toast and goes back, and
 * both states keep their initial values.
 */
private fun parseParams(
    params: Map<String, Any?>,
    currentOnBack: () -> Unit,
    groupIdState: MutableState<Long>,
    settingState: MutableState<WorkTimeSettingData>
) {
    // asMap accepts a map, a JSONObject or JSON text, so a serialized "param" is also unwrapped.
    // If "param" cannot be read as a map, the top-level params are used as they are.
    val param = params["param"].asMap() ?: params
    val groupMap = param["group"].asMap().orEmpty()
    val settingMap = param["setting"].asMap().orEmpty()
    val nestedGroup = settingMap["group"].asMap().orEmpty()
    val groupId = param["groupId"].asLong()
        .takeIf { it > 0 }
        ?: groupMap["groupId"].asLong().takeIf { it > 0 }
        ?: settingMap["groupId"].asLong().takeIf { it > 0 }
        ?: nestedGroup["groupId"].asLong()

    if (groupId <= 0) {
        Uni.showToast("参数错误")
        currentOnBack()
        return
    }
    groupIdState.value = groupId
    // toWorkTimeSettingData receives the "setting" sub-map. If that map is empty, raw falls back
    // to the default setting built for this groupId.
    settingState.value = settingMap.toWorkTimeSettingData(groupId)
}

/**
 * Posts the full setting for one group on Dispatchers.IO and reports the outcome by toast. A
 * missing user, book or group id, or an empty raw map, stops it before any request is sent.
 * groupIdState takes priority, and data.groupId is used only when the state is not positive. Only
 * a 200 from responseCode fires "attendance-refresh-setting" for listeners elsewhere.
 */
private suspend fun modifyAttendanceSetting(
    logger: Logger,
    bookState: MutableState<Book>,
    groupIdState: MutableState<Long>,
    data: WorkTimeSettingData
) {
    val userId = userService.user.userId
    val bookId = bookState.value.bookId
    val groupId = groupIdState.value.takeIf { it > 0 } ?: data.groupId
    if (userId <= 0 || bookId <= 0 || groupId <= 0 || data.raw.isEmpty()) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }

    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                API_SETTING_UPDATE,
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "groupId" to groupId,
                    "setting" to data.toMap()
                )
            )
        }
        if (response.responseCode() == 200) {
            EventUtil.fire("attendance-refresh-setting", mapOf("source" to "attendance_work_time"))
            Uni.showToast("设置成功")
        } else {
            Uni.showToast(response.responseMsg("设置失败"))
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[AttendanceWorkTime] attendance/group/setting/upt error", error.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Writes nextSetting to the UI state first and then posts it in the background. The row updates at
 * once, and settingState keeps nextSetting whatever the server replies.
 */
private fun saveSetting(
    scope: CoroutineScope,
    settingState: MutableState<WorkTimeSettingData>,
    logger: Logger,
    bookState: MutableState<Book>,
    groupIdState: MutableState<Long>,
    nextSetting: WorkTimeSettingData
) {
    settingState.value = nextSetting
    scope.launch {
        modifyAttendanceSetting(logger, bookState, groupIdState, nextSetting)
    }
}

/**
 * Opens the picker that matches pickType at the current time, or at "09:00" or "18:00" when that
 * time is blank. The snapshot is taken before the picker opens, and it holds both times because
 * previews in applyTimeSelection can move the other time as well.
 */
private fun openTimePicker(
    timePickerController: SelectBothController,
    secondTimePickerController: SelectBothController,
    options: List<SelectBothOptionInputItem>,
    minuteOptions: List<SelectBothOptionInputItem>,
    settingState: MutableState<WorkTimeSettingData>,
    timePickerEditSnapshot: MutableState<WorkTimeEditSnapshot?>,
    pickType: WorkTimePickType
) {
    val defaultTime = if (pickType == WorkTimePickType.START) "09:00" else "18:00"
    val value = if (pickType == WorkTimePickType.START) {
        settingState.value.startTime()
    } else {
        settingState.value.endTime()
    }
    val pickerController = if (pickType == WorkTimePickType.START) {
        timePickerController
    } else {
        secondTimePickerController
    }
    // Remember the times before editing so a cancel can restore them.
    timePickerEditSnapshot.value = WorkTimeEditSnapshot(
        type = pickType,
        startTime = settingState.value.startTime(),
        endTime = settingState.value.endTime()
    )
    pickerController.open(
        SelectBothOpenParams(
            value = value.ifBlank { defaultTime },
            tip = if (pickType == WorkTimePickType.START) "设置上班时间" else "设置下班时间",
            separator = ":",
            leftOptions = options,
            rightOptions = minuteOptions
        )
    )
}

/**
 * Trims the chosen "HH:mm" value, ignores a blank one, and keeps start no later than end. Example:
 * start 09:00, end 18:00, new start 19:30 gives end 19:30 too, and the end picker blinks. Equal
 * times are left alone because the comparisons are strict. If either time fails to parse, nothing
 * is adjusted. With shouldSave false, only settingState changes; with true, saveSetting also posts
 * it.
 */
private fun applyTimeSelection(
    endTimeController: SelectBothController,
    startTimeController: SelectBothController,
    settingState: MutableState<WorkTimeSettingData>,
    scope: CoroutineScope,
    logger: Logger,
    bookState: MutableState<Book>,
    groupIdState: MutableState<Long>,
    pickType: WorkTimePickType,
    value: String,
    shouldSave: Boolean
) {
    val nextTime = value.trim()
    if (nextTime.isBlank()) return
    if (pickType == WorkTimePickType.START) {
        var nextSetting = settingState.value.withStartTime(nextTime)
        // A start later than the end pushes the end along and flags the end picker.
        if (isTimeAfter(nextTime, settingState.value.endTime())) {
            nextSetting = nextSetting.withEndTime(nextTime)
            endTimeController.triggerAdjustmentBlink()
        }
        if (shouldSave) {
            saveSetting(scope, settingState, logger, bookState, groupIdState, nextSetting)
        } else {
            settingState.value = nextSetting
        }
    } else {
        var nextSetting = settingState.value.withEndTime(nextTime)
        // Mirror of the start branch. Example: start 09:00, new end 08:00 pulls start down to
        // 08:00 and makes the start picker blink.
        if (isTimeBefore(nextTime, settingState.value.startTime())) {
            nextSetting = nextSetting.withStartTime(nextTime)
            startTimeController.triggerAdjustmentBlink()
        }
        if (shouldSave) {
            saveSetting(scope, settingState, logger, bookState, groupIdState, nextSetting)
        } else {
            settingState.value = nextSetting
        }
    }
}

/**
 * Saves the confirmed value through the same path as a preview. It then clears the snapshot, so a
 * cancel or hide that follows the confirm finds nothing to roll back and the saved time stays.
 */
private fun confirmTimeSelection(
    endTimeController: SelectBothController,
    startTimeController: SelectBothController,
    settingState: MutableState<WorkTimeSettingData>,
    scope: CoroutineScope,
    logger: Logger,
    bookState: MutableState<Book>,
    groupIdState: MutableState<Long>,
    timePickerEditSnapshot: MutableState<WorkTimeEditSnapshot?>,
    pickType: WorkTimePickType,
    result: SelectBothResult
) {
    applyTimeSelection(
        endTimeController = endTimeController,
        startTimeController = startTimeController,
        settingState = settingState,
        scope = scope,
        logger = logger,
        bookState = bookState,
        groupIdState = groupIdState,
        pickType = pickType,
        value = result.value,
        shouldSave = true
    )
    timePickerEditSnapshot.value = null
}

/**
 * Puts back both times from the snapshot, because a preview may have moved the other time as well,
 * and stops both blinks. If there is no snapshot, or the snapshot belongs to the other picker,
 * nothing happens.
 */
private fun cancelTimeSelection(
    primaryController: SelectBothController,
    adjustingController: SelectBothController,
    timePickerEditSnapshot: MutableState<WorkTimeEditSnapshot?>,
    settingState: MutableState<WorkTimeSettingData>,
    pickType: WorkTimePickType
) {
    val snapshot = timePickerEditSnapshot.value ?: return
    if (snapshot.type != pickType) return

    settingState.value = settingState.value
        .withStartTime(snapshot.startTime)
        .withEndTime(snapshot.endTime)
    primaryController.clearAdjustmentBlink()
    adjustingController.clearAdjustmentBlink()
    timePickerEditSnapshot.value = null
}

/**
 * Opens the shared LabelPicker for one threshold and saves the confirmed choice. The confirm
 * handler saves "关闭" as a blank value, which turns that threshold off. Any other value is saved
 * only if late stays strictly below absent; otherwise a toast explains the rule and neither the
 * state nor the server changes. Example: with absent at "30分钟", choosing late "30分钟" is rejected
 * and "29分钟" is saved.
 */
private fun openLateAbsentPicker(
    controller: LabelPickerController,
    options: List<PickerItem>,
    settingState: MutableState<WorkTimeSettingData>,
    scope: CoroutineScope,
    logger: Logger,
    bookState: MutableState<Book>,
    groupIdState: MutableState<Long>,
    pickType: WorkTimePickType
) {
    // Preselect a value that keeps the late threshold below the absent threshold.
    val selectedValue = when (pickType) {
        // When absent is set, the late picker opens one minute below it: absent "30分钟" preselects
        // "29分钟", and absent "1分钟" or a value reading as 0 preselects "关闭". When absent is blank,
        // the current late value is preselected.
        WorkTimePickType.LATE -> {
            val lateValue = settingState.value.absentType().takeIf(String::isNotBlank)
                ?.let { settingState.value.absentType().minuteValue() }
            if (lateValue != null) {
                if (lateValue <= 1) "关闭" else "${lateValue - 1}分钟"
            } else {
                settingState.value.lateType()
            }
        }
        else -> {
            // When late is set, the absent picker opens one minute above it, capped at the
            // 120-minute option: late "30分钟" preselects "31分钟". When late is blank, the current
            // absent value is preselected.
            val absentValue = settingState.value.lateType().takeIf(String::isNotBlank)
                ?.let { settingState.value.lateType().minuteValue() }
            if (absentValue != null) {
                if (absentValue >= 120) "120分钟" else "${absentValue + 1}分钟"
            } else {
                settingState.value.absentType()
            }
        }
    }
    controller.open(
        LabelPickerOptions(
            data = options,
            value = listOf(lateAbsentIndex(options, selectedValue)),
            onConfirm = { result ->
                val value = result.label.ifBlank { "关闭" }
                when (pickType) {
                    WorkTimePickType.LATE -> {
                        if (value == "关闭") {
                            saveSetting(scope, settingState, logger, bookState, groupIdState, settingState.value.withLateType(""))
                            return@LabelPickerOptions
                        }
                        val lateValue = value.minuteValue()
                        val absentValue = settingState.value.absentType().minuteValue()
                        // A blank absent threshold counts as off, so any late value is accepted.
                        // Without the isNotBlank check, its minuteValue of 0 would reject every
                        // late value.
                        if (settingState.value.absentType().isNotBlank() && lateValue >= absentValue) {
                            Uni.showToast("严重迟到时间必须小于旷工时间")
                            return@LabelPickerOptions
                        }
                        saveSetting(scope, settingState, logger, bookState, groupIdState, settingState.value.withLateType(value))
                    }
                    else -> {
                        if (value == "关闭") {
                            saveSetting(scope, settingState, logger, bookState, groupIdState, settingState.value.withAbsentType(""))
                            return@LabelPickerOptions
                        }
                        val lateValue = settingState.value.lateType().minuteValue()
                        val absentValue = value.minuteValue()
                        // Same rule seen from the absent side: the new absent minutes must be
                        // strictly greater than a late threshold that is set.
                        if (settingState.value.lateType().isNotBlank() && absentValue <= lateValue) {
                            Uni.showToast("旷工时间必须大于严重迟到时间")
                            return@LabelPickerOptions
                        }
                        saveSetting(scope, settingState, logger, bookState, groupIdState, settingState.value.withAbsentType(value))
                    }
                }
            }
        )
    )
}

/**
 * Passes the group id and the current full setting map to the week page. That page's result is
 * read later from the "worktime.week" event, not from a return value.
 */
private fun openWeekPage(
    currentOnNavigate: (String, Map<String, Any?>) -> Unit,
    groupIdState: MutableState<Long>,
    settingState: MutableState<WorkTimeSettingData>
) {
    currentOnNavigate(
        ROUTE_WORKTIME_WEEK,
        mapOf(
            "groupId" to groupIdState.value,
            "setting" to settingState.value.toMap()
        )
    )
}

private fun openSpecialDatePage(
    currentOnNavigate: (String, Map<String, Any?>) -> Unit,
    groupIdState: MutableState<Long>,
    settingState: MutableState<WorkTimeSettingData>
) {
    currentOnNavigate(
        ROUTE_SPECIAL_DATE,
        mapOf(
            "groupId" to groupIdState.value,
            "setting" to settingState.value.toMap()
        )
    )
}

/**
 * A payload that is not a map, or a missing "specialDate" key, gives an empty list, which is still
 * passed to withSpecialDate.
 */
private fun applySpecialDatePayload(
    settingState: MutableState<WorkTimeSettingData>,
    data: Any?
) {
    val map = data.asMap().orEmpty()
    settingState.value = settingState.value.withSpecialDate(map["specialDate"].asStringList())
}

/**
 * Merges the workdays chosen on the week page. A payload that cannot be read as a map gives an
 * empty list, which is still passed to withWeek.
 */
private fun applyWeekPayload(
    settingState: MutableState<WorkTimeSettingData>,
    data: Any?
) {
    val map = data.asMap().orEmpty()
    settingState.value = settingState.value.withWeek(map["week"].asStringList())
}

/**
 * One tappable white settings row. topGap adds 5dp of the grey page background above it,
 * blinkBorderVisible draws a red 2dp border, and bottomDivider draws a thin line under the
 * content.
 */
@Composable
private fun WorkTimeSettingRow(
    title: String,
    value: String,
    iconSymbol: String,
    topGap: Boolean = false,
    bottomDivider: Boolean = false,
    blinkBorderVisible: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (topGap) 5.dp else 0.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .then(
                if (blinkBorderVisible) {
                    Modifier.border(2.dp, Color.Red)
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content column takes 92% of the width and the outer Row centres it, which leaves
        // equal side margins while the white background and click area span the full width.
        Column(
            modifier = Modifier.fillMaxWidth(0.92f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title gets 46% of the content width and the value-and-icon group 54%, so
                // long titles wrap instead of pushing the value out.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(0.46f)
                        .padding(end = 12.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    lineHeight = 20.sp
                )
                Row(
                    modifier = Modifier.weight(0.54f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a blank value, the Spacer takes the weight the text would have had,
                    // which keeps the icon at the right edge.
                    if (value.isNotBlank()) {
                        Text(
                            text = value,
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 7.5.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(14f).sp,
                            lineHeight = 18.sp,
                            textAlign = TextAlign.End
                        )
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                    Icon(
                        symbol = iconSymbol,
                        iconSize = 14f,
                        iconColor = colorResource(R.color.color_A9A9A9)
                    )
                }
            }
            if (bottomDivider) {
                HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_F0F0F0))
            }
        }
    }
}

/**
 * Builds the setting from a map that may itself wrap the data under a non-empty "setting" key.
 * groupId is taken from setting.groupId, then setting.group.groupId, then fallbackGroupId, using
 * the first value above zero. When the chosen map is empty, raw becomes the default setting for
 * that groupId. The result then goes through normalize().
 */
private fun Map<String, Any?>.toWorkTimeSettingData(fallbackGroupId: Long): WorkTimeSettingData {
    val setting = this["setting"].asMap().takeIf { it?.isNotEmpty() == true } ?: this
    val group = setting["group"].asMap().orEmpty()
    val groupId = setting["groupId"].asLong().takeIf { it > 0 }
        ?: group["groupId"].asLong().takeIf { it > 0 }
        ?: fallbackGroupId
    return WorkTimeSettingData(
        groupId = groupId,
        raw = setting.ifEmpty { createDefaultWorkTimeSettingMap(groupId) }
    ).normalize()
}

/**
 * Produces size zero-padded items, with value equal to label: size 24 gives "00" to "23", and size
 * 60 gives "00" to "59".
 */
private fun buildTimeOptions(size: Int): List<SelectBothOptionInputItem> {
    return (0 until size).map { value ->
        val text = value.toString().padStart(2, '0')
        SelectBothOptionInputItem(label = text, value = text)
    }
}

private fun buildLateAbsentOptions(): List<PickerItem> {
    return listOf(PickerItem(label = "关闭", value = "0")) +
        (1..120).map { minute ->
            PickerItem(label = "${minute}分钟", value = "$minute")
        }
}

/**
 * Finds the option whose label or value equals value, so both "45分钟" and "45" give index 45. A
 * blank value means "关闭" and gives index 0. An unmatched value also falls back to 0.
 */
private fun lateAbsentIndex(options: List<PickerItem>, value: String): Int {
    val target = value.ifBlank { "关闭" }
    return options.indexOfFirst { item ->
        item.label == target || item.value == target
    }.takeIf { it >= 0 } ?: 0
}

/**
 * True only when both times parse and start is strictly later; an unparsable side makes this
 * false, so nothing is adjusted.
 */
private fun isTimeAfter(start: String, end: String): Boolean {
    val value = start.timeToMinutes()
    val other = end.timeToMinutes()
    return value >= 0 && other >= 0 && value > other
}

/**
 * True only when both times parse and end is strictly earlier than start.
 */
private fun isTimeBefore(end: String, start: String): Boolean {
    val value = end.timeToMinutes()
    val other = start.timeToMinutes()
    return value >= 0 && other >= 0 && value < other
}

/**
 * Converts "HH:mm" to minutes since midnight, for example "09:30" to 570. Text after a second
 * colon is ignored, so "09:30:15" also gives 570. It returns -1 when there is no colon, a part is
 * not a number, or the hour is outside 0 to 23 or the minute outside 0 to 59, as with "24:00".
 */
private fun String.timeToMinutes(): Int {
    val parts = trim().split(":")
    if (parts.size < 2) return -1
    val hour = parts[0].toIntOrNull() ?: return -1
    val minute = parts[1].toIntOrNull() ?: return -1
    if (hour !in 0..23 || minute !in 0..59) return -1
    return hour * 60 + minute
}

/**
 * Strips the "分钟" suffix and parses the rest: "30分钟" gives 30, while "关闭", blank or anything
 * unparsable gives 0.
 */
private fun String.minuteValue(): Int {
    return replace("分钟", "").trim().toIntOrNull() ?: 0
}

/**
 * Reads a list of day labels with asStringList, drops the "周" prefix, removes entries left empty,
 * and keeps the first of any duplicates. Example: ["周一", "一", "周二"] gives ["一", "二"].
 */
internal fun normalizeWeekList(value: Any?): List<String> {
    return value.asStringList()
        .mapNotNull { item ->
            item.replace("周", "").trim().takeIf(String::isNotEmpty)
        }
        .distinct()
}

/**
 * Full default setting used when a group has none: the groupId appears both at top level and under
 * "group", and the work time is defaultWeekList from "09:00" to "18:00", the same times
 * openTimePicker falls back to. Both rule thresholds start blank, which the threshold pickers
 * treat as off.
 */
internal fun createDefaultWorkTimeSettingMap(groupId: Long): Map<String, Any?> {
    return mapOf(
        "status" to "开启",
        "groupId" to groupId,
        "group" to mapOf(
            "groupId" to groupId,
            "name" to "考勤",
            "exclude" to emptyList<Any?>(),
            "attendanceType" to "固定时间上下班",
            "workTime" to mapOf(
                "week" to defaultWeekList,
                "start" to "09:00",
                "end" to "18:00"
            ),
            "clockType" to "地点打卡",
            "addressList" to emptyList<Any?>()
        ),
        "outSetting" to mapOf(
            "status" to true,
            "ifTakephoto" to true,
            "ifRemarks" to true
        ),
        "ruleSetting" to mapOf(
            "ifTakephoto" to false,
            "lateType" to "",
            "absentType" to "",
            "specialDate" to emptyList<Any?>()
        )
    )
}

/**
 * Reads "code", or "status" when "code" is missing or not numeric. If the result is not positive,
 * the same lookup is tried inside "data". Example: {"code": 0, "data": {"code": 200}} gives 200. A
 * missing or non-map "data" gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    val code = get("code").asInt(get("status").asInt())
    if (code > 0) return code
    val data = get("data").asMap() ?: return 0
    return data["code"].asInt(data["status"].asInt())
}

/**
 * Returns the first non-blank "msg", "message" or "errMsg" at top level, then inside "data", and
 * otherwise defaultValue.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    val msg = firstString("msg", "message", "errMsg")
    if (msg.isNotBlank()) return msg
    val data = get("data").asMap().orEmpty()
    return data.firstString("msg", "message", "errMsg").ifBlank { defaultValue }
}

private fun Map<String, Any?>.firstString(vararg keys: String): String {
    // forEach is inline, so this return leaves firstString itself with the first non-blank match
    // instead of only ending one loop pass.
    keys.forEach { key ->
        get(key).asString().takeIf(String::isNotBlank)?.let { return it }
    }
    return ""
}

/**
 * Converts a Map, a JSONObject or JSON object text into a map with string keys. Nested JSON
 * objects, arrays and JSONObject.NULL are normalized on the way. Blank text, text that is not a
 * JSON object, and any other type give null, which callers turn into an empty map with orEmpty().
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> toMap()
        is String -> {
            val text = trim()
            if (text.isEmpty()) null else runCatching { JSONObject(text).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Copies each key with its value normalized, so callers never see JSONObject, JSONArray or
 * JSONObject.NULL in the result.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        out[key] = normalizeJsonValue(opt(key))
    }
    return out
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { normalizeJsonValue(opt(it)) }
}

/**
 * Recursively turns JSON containers into Kotlin maps and lists and JSONObject.NULL into null.
 * Non-string map keys become strings; other values pass through unchanged.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        is Map<*, *> -> value.entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is List<*> -> value.map { normalizeJsonValue(it) }
        else -> value
    }
}

/**
 * Only strings, numbers and booleans yield text; maps, lists and null give defaultValue, so
 * firstString skips them.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Numeric strings are parsed, true and false give 1 and 0,
 * and anything else, including "7.0", gives defaultValue.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong but for Int; responseCode passes the "status" reading as the default, so a
 * missing "code" falls back to it.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Turns a List, a JSONArray or text into trimmed strings, dropping nulls. In the List and
 * JSONArray cases, blank entries are dropped too. Text is first parsed as a JSON array, so "[1,2]"
 * gives ["1","2"]. Text that is not a JSON array is split on "," and "、": "一, 二、三" gives
 * ["一","二","三"]. Any other type gives an empty list.
 */
internal fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }
        is JSONArray -> toListValue().mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }
        is String -> {
            val text = trim()
            if (text.isEmpty()) emptyList()
            else runCatching { JSONArray(text).toListValue().mapNotNull { it?.toString()?.trim() } }
                .getOrElse {
                    text.split(",", "、").map(String::trim).filter(String::isNotEmpty)
                }
        }

        else -> emptyList()
    }
}
