/*
 * Renders a page for editing an attendance group's list of special dates with no clock-in, loads
 * that group's setting, and saves the edited list back over HTTP. Four entry composables forward
 * to one page composable, which holds the book, group id, full setting and date list in Compose
 * state and passes those holders to top-level helpers. On start the page copies the current book
 * and reads the group id and setting from the navigation params, fetching the setting only when
 * none was passed. Picker, add, modify and delete actions rewrite the date list, which is kept
 * normalised and sorted newest first. Save posts the setting with that list, fires a sticky event
 * and goes back; the rest of the file converts loosely typed maps, JSON and strings into maps,
 * lists, text and numbers.
 */
package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private const val API_GET_SETTING = "attendance/get/setting"
private const val API_SETTING_UPDATE = "attendance/group/setting/upt"

/**
 * Default working-week labels for the fallback setting's workTime.week; five entries.
 */
internal val defaultWeekList = listOf("一", "二", "三", "四", "五")

// Entry points that forward to the shared special-date page.
@Composable
fun SpecialDate(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}

@Composable
fun SpecialDatePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceSpecialDateSpecialDatePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceSpecialDateSpecialDatePageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceSpecialDateSpecialDatePage(params, modifier, onBack, onNavigate)
}

/**
 * 特殊日期不打卡设置页面。
 */
@Composable
fun BookAttendanceSpecialDateSpecialDatePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("AttendanceSpecialDate") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val datePickerController = remember { DatePickerController() }
    // Wrapped with rememberUpdatedState so the save and parameter-error paths, which read .value
    // when they finish, call the newest onBack even when launched from an earlier composition.
    val latestOnBack = rememberUpdatedState(onBack)

    // 状态
    val currentBook = remember { mutableStateOf(bookManagerService.getBook().copy()) }
    // Starts with default data; parseParams fills in the real group id.
    val specialDateGroup = remember { mutableStateOf(SpecialDateGroupData()) }
    val specialDateSetting = remember { mutableStateOf(SpecialDateSettingData()) }
    // The list the page renders and edits; onDatePicked also copies it into settingData, and save
    // rebuilds the setting's dates from it.
    val specialDate = remember { mutableStateOf(listOf<String>()) }
    // Tells onDatePicked whether a confirmed date is appended or replaces the entry at curIndex;
    // set back to NONE when a pick completes or is cancelled.
    val pickType = remember { mutableStateOf(SpecialDatePickType.NONE) }
    // Index of the row being modified; only read while pickType is MODIFY.
    val curIndex = remember { mutableIntStateOf(0) }

    // 表单是否已完成初始化
    val isInitialized = remember(params) { mutableStateOf(false) }

    // 同步账本并解析页面参数
    LaunchedEffect(params) {
        // Refreshes the book before parsing so the fetch and save read the current bookId.
        syncAppState(currentBook)

        // coroutineScope suspends until every child finishes, including the fetch parseParams may
        // launch on this scope, so isInitialized turns true only after fetched dates are applied
        // or the fetch gave up. It also turns true after parseParams has bailed out on a bad group
        // id.
        coroutineScope {
            parseParams(
                params,
                this,
                latestOnBack,
                specialDateGroup,
                specialDateSetting,
                specialDate,
                logger,
                currentBook,
            )
        }

        // 初始化完成
        isInitialized.value = true
    }

    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(id = cn.valrorio.book.R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Only the date list is passed as the snapshot, held back by isReady until loading
            // ends and tied to params through resetKey.
            val hasUnsavedChanges =
                rememberHasUnsavedChanges(
                    snapshot = specialDate.value,
                    isReady = isInitialized.value,
                    resetKey = params,
                )

            // The back button gets the unsaved-change flag, and its save option launches the same
            // save as the bottom button.
            NavBar(
                title = "设置特殊日期不打卡",
                onBackClick = latestOnBack.value,
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = {
                    launchSpecialDateSave(scope, logger, currentBook, specialDateGroup, specialDate, specialDateSetting, latestOnBack)
                },
            )

            // Takes the remaining height under the nav bar; the bottom bar is aligned inside this
            // box and overlays the scrolling column.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(id = cn.valrorio.book.R.color.color_F0F0F0))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {

                    // Rows follow list order, newest first after each sort; each row's index is
                    // captured for its modify and delete actions.
                    specialDate.value.forEachIndexed { index, item ->
                        SpecialDateItemRow(
                            date = item,
                            onModify = {
                                onModifyClick(
                                    index = index,
                                    pickType = pickType,
                                    controller = datePickerController,
                                    specialDates = specialDate,
                                    selectedIndex = curIndex,
                                    settingData = specialDateSetting,
                                )
                            },
                            onDelete = {
                                val data = specialDate.value
                                if (!data.isNullOrEmpty()) {
                                    // Row delete removes the entry from the list only, without
                                    // re-sorting or touching settingData; save passes this list
                                    // through sortSpecialDates and withSpecialDate, so it is the
                                    // list that gets sent.
                                    specialDate.value =
                                        data.toMutableList().apply { removeAt(index) }
                                }
                            }
                        )
                    }

                    AddSpecialDateButton(
                        onClick = {
                            onAddClick(
                                pickType = pickType,
                                controller = datePickerController,
                                specialDates = specialDate,
                                selectedIndex = curIndex,
                                settingData = specialDateSetting,
                            )
                        }
                    )

                    // Extra bottom space so the last rows can scroll clear of the overlaid save
                    // bar.
                    Spacer(modifier = Modifier.height(120.dp))
                }

                SpecialDateBottomBar(
                    modifier = Modifier.align(Alignment.BottomCenter)
                ) {
                    launchSpecialDateSave(scope, logger, currentBook, specialDateGroup, specialDate, specialDateSetting, latestOnBack)
                }
            }
        }

        // 日期选择器 - 放在 Box 顶层，覆盖所有内容
        LabelDatePicker(
            datePickerController
        )
    }
}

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

/**
 * Overwrites the page's book state with a copy() of the manager's current book; runs at the start
 * of every params effect.
 */
private fun syncAppState(bookKey: MutableState<Book>) {
    bookKey.value = bookManagerService.book.copy()
}

/**
 * Stores the full setting and, separately, its dates normalised and sorted, because the page
 * renders and edits the list rather than the setting.
 */
private fun applySetting(
    settingKey: MutableState<SpecialDateSettingData>,
    specialDatesKey: MutableState<List<String>>,
    data: SpecialDateSettingData,
) {
    settingKey.value = data
    specialDatesKey.value = data.specialDate.sortSpecialDates()
}

/**
 * Fetches the group's setting only when user, book and group ids are all positive; a missing id
 * returns without a request and leaves the defaults parseParams applied.
 */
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
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) return
    
    try {
        // The post runs on the IO dispatcher; the state writes after it run back on the caller's
        // context.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/get/setting",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "groupId" to groupId
                )
            )
        }
        // A code other than 200, as resolved by responseCode, keeps the current state without any
        // message.
        if (responseCode(res) != 200) return
        // unwrapData strips one extra data layer, so both {data:{setting:…}} and
        // {data:{data:{setting:…}}} reach the map holding setting; a non-map or unparseable value
        // becomes an empty map.
        val rootData = res["data"].unwrapData().asMap() ?: emptyMap()
        // Prefer a non-empty nested "setting" map over the data map itself.
        val setting = rootData["setting"].asMap()?.takeIf { it.isNotEmpty() } ?: rootData
        // An empty payload keeps the defaults instead of replacing them with an empty setting.
        if (setting.isNotEmpty()) {
            applySetting(settingKey, specialDatesKey, setting.toSpecialDateSettingData(groupId))
        }
    } catch (err: Exception) {
        // Failures are only logged; the page keeps whatever setting is already applied.
        logger.error("[AttendanceSpecialDate] attendance/get/setting error", err.message ?: "")
    }
}

/**
 * Resolves the group id and initial setting from navigation params, which may hold a param entry
 * as a map or JSON string, else are read directly. A passed setting is applied with no request;
 * otherwise defaults are shown first and a fetch is launched on the given scope.
 */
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
    // asMap also parses a JSON object string, so param may arrive serialised.
    val rawParam = params["param"].asMap() ?: params
    val rawSettingData = rawParam["setting"].asMap() ?: emptyMap()
    val settingGroup = rawSettingData["group"].asMap() ?: emptyMap()
    val explicitGroupId = rawParam["groupId"].asLong()
    val explicitSettingGroupId = rawSettingData["groupId"].asLong()
    val nestedSettingGroupId = settingGroup["groupId"].asLong()
    // Precedence is param.groupId, then setting.groupId, then setting.group.groupId; zero,
    // negative or non-numeric values fall through. Example: groupId "0" with setting.group.groupId
    // 12 gives 12.
    val groupId =
        when {
            explicitGroupId > 0L -> explicitGroupId
            explicitSettingGroupId > 0L -> explicitSettingGroupId
            nestedSettingGroupId > 0L -> nestedSettingGroupId
            else -> 0L
        }
    
    // Without a usable group id the page shows a toast and leaves through the newest onBack; no
    // state is set.
    if (groupId <= 0L) {
        Uni.showToast("参数错误")
        errorCallbackRef.value.invoke()
        return
    }
    // The group state holds only the resolved id.
    groupKey.value = SpecialDateGroupData(groupId = groupId)
    
    // A non-empty passed setting wins and the server is not asked.
    if (rawSettingData.isNotEmpty()) {
        applySetting(settingKey, specialDatesKey, rawSettingData.toSpecialDateSettingData(groupId))
        return
    }

    // Defaults go in first so the page has a full setting to save even if the fetch fails or
    // returns nothing.
    applySetting(
        settingKey,
        specialDatesKey,
        createDefaultSpecialDateSettingMap(groupId).toSpecialDateSettingData(groupId),
    )
    // Launched rather than awaited here; the caller's coroutineScope waits for it to finish.
    scope.launch {
        loadSettingByGroupId(logger, bookKey, groupKey, settingKey, specialDatesKey)
    }
}

/**
 * Opens the year-month-day picker on initialText, or today when that is blank, limited to
 * 1970-01-01 through the end of the current year. Confirm and cancel route back through the shared
 * state holders; pickCountKey is the selected-row index.
 */
private fun openDatePicker(
    controller: DatePickerController,
    pickTypeKey: MutableState<SpecialDatePickType>,
    specialDatesKey: MutableState<List<String>>,
    pickCountKey: MutableIntState,
    settingKey: MutableState<SpecialDateSettingData>,
    initialText: String,
) {
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = initialText.ifBlank { currentDateText() },
            start = "1970-01-01",
            end = "${LocalDate.now().year}-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            onConfirm = { onDatePicked(pickTypeKey, specialDatesKey, pickCountKey, settingKey, it) },
            onCancel = { onDatePickerDismissed(pickTypeKey) },
        ),
    )
}

// The helpers below handle the date-picker result, the modify, add and delete clicks, and the
// save routine with the helper that launches it.
private sealed interface DateListUpdate {
    /**
     * Outcome of a pick: Nothing leaves all state alone, Set replaces the whole list, Add appends
     * one date.
     */
    data object Nothing : DateListUpdate
    data class Set(val dates: List<String>) : DateListUpdate
    data class Add(val date: String) : DateListUpdate
}

/**
 * Applies a confirmed picker date according to pickType. The label is normalised first, so
 * 2024/4/5 is handled as 2024-04-05; blank labels and dates already listed only end the pick.
 * Example: ADD 2024/4/5 to [2024-05-01, 2024-03-08] gives [2024-05-01, 2024-04-05, 2024-03-08],
 * written to both the list and settingData.
 */
private fun onDatePicked(
    pickType: MutableState<SpecialDatePickType>,
    specialDates: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    settingData: MutableState<SpecialDateSettingData>,
    result: PickerResult,
) {
    val dateText = result.label.normalizeDate()
    if (dateText.isBlank()) {
        pickType.value = SpecialDatePickType.NONE
        return
    }

    // The duplicate check also runs for MODIFY, so confirming a row's own unchanged date shows
    // this toast and leaves the list as it is.
    if (specialDates.value.contains(dateText)) {
        Uni.showToast("此日期已设置")
        pickType.value = SpecialDatePickType.NONE
        return
    }

    // MODIFY replaces an entry only when curIndex lies within the current list.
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

        // A confirm with no pick type keeps the current dates but still re-sorts them and copies
        // them into settingData.
        SpecialDatePickType.NONE -> DateListUpdate.Set(specialDates.value)
    }.let { updateType ->
        when (updateType) {
            is DateListUpdate.Add -> specialDates.value + updateType.date
            is DateListUpdate.Set -> updateType.dates
            DateListUpdate.Nothing -> null
        }
    }?.sortSpecialDates()

    // A modify with an out-of-range index leaves everything untouched.
    if (update == null) {
        // pickType also stays MODIFY on this path.
        return
    }

    // The list and settingData get the same sorted value so the rendered rows and the stored
    // setting agree.
    specialDates.value = update
    settingData.value = settingData.value.withSpecialDate(update)
    pickType.value = SpecialDatePickType.NONE
}

/**
 * Cancelling changes no dates; it only clears the pick mode.
 */
private fun onDatePickerDismissed(pickType: MutableState<SpecialDatePickType>) {
    pickType.value = SpecialDatePickType.NONE
}

/**
 * Starts editing one row: records its index and MODIFY before opening the picker, because
 * onDatePicked reads both on confirm. Indices outside the list are ignored.
 */
private fun onModifyClick(
    specialDates: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    pickType: MutableState<SpecialDatePickType>,
    controller: DatePickerController,
    settingData: MutableState<SpecialDateSettingData>,
    index: Int,
) {
    if (index !in specialDates.value.indices) return
    selectedIndex.intValue = index
    pickType.value = SpecialDatePickType.MODIFY
    openDatePicker(
        controller = controller,
        pickTypeKey = pickType,
        specialDatesKey = specialDates,
        pickCountKey = selectedIndex,
        settingKey = settingData,
        initialText = specialDates.value[index],
    )
}

/**
 * Removes the entry at index, re-sorts, and copies the result into settingData; out-of-range
 * indices are ignored.
 */
private fun onDeleteClick(
    specialDates: MutableState<List<String>>,
    settingData: MutableState<SpecialDateSettingData>,
    index: Int,
) {
    if (index !in specialDates.value.indices) return

    val next = specialDates.value.toMutableList().also { list -> list.removeAt(index) }
    val sorted = next.sortSpecialDates()
    specialDates.value = sorted
    settingData.value = settingData.value.withSpecialDate(sorted)
}

/**
 * Sets ADD and opens the picker on today's date.
 */
private fun onAddClick(
    pickType: MutableState<SpecialDatePickType>,
    controller: DatePickerController,
    specialDates: MutableState<List<String>>,
    selectedIndex: MutableIntState,
    settingData: MutableState<SpecialDateSettingData>,
) {
    pickType.value = SpecialDatePickType.ADD
    openDatePicker(
        controller = controller,
        pickTypeKey = pickType,
        specialDatesKey = specialDates,
        pickCountKey = selectedIndex,
        settingKey = settingData,
        initialText = currentDateText(),
    )
}

/**
 * Saves the dates: checks the user, book and group ids, builds the setting body with the sorted
 * list, posts it with the ids, and on success writes the sent values back to state before leaving.
 */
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

    // Any non-positive id aborts before a loading indicator appears.
    if (userId <= 0L || bookId <= 0L || groupId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }

    // Sorting again normalises and de-duplicates the list, including after row deletes that left
    // it unsorted.
    val sortedDates = (readSpecialDates(specialDates)).sortSpecialDates()
    val body = readSetting(settingData)
        .copy(groupId = groupId)
        .withSpecialDate(sortedDates)
        .toMap()

    // Loading is shown only after validation, so the finally block below always pairs with it.
    Uni.showLoading("保存中...")
    try {
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                url = "attendance/group/setting/upt",
                data = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "setting" to body,
                    "groupId" to groupId,
                ),
            )
        }

        val code = responseCode(response)
        // The server's msg, message or errMsg is shown when present, else the fallback text.
        if (code != 200) {
            Uni.showToast(responseMsg(response, "保存失败"))
            return
        }

        // State is rebuilt from the body that was sent, so the page matches what the server got.
        specialDates.value = sortedDates
        settingData.value = body.toSpecialDateSettingData(groupId).withSpecialDate(sortedDates)
        // Sticky event carrying the saved list under specialDate for subscribers to this event
        // name.
        EventUtil.fireSticky("worktime.specialDate", mapOf("specialDate" to sortedDates))
        Uni.showToast("保存成功")
        // The one-second pause keeps the page open while the success toast shows, then leaves
        // through the newest onBack.
        delay(1000)
        onFinished.value.invoke()
    } catch (error: Exception) {
        // Cancellation is rethrown so a save cancelled with the page stops instead of showing a
        // network-error toast.
        if (error is CancellationException) throw error
        logger.error("[AttendanceSpecialDate] attendance/group/setting/upt error", error.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs on every exit after showLoading, including non-200 returns and cancellation.
        Uni.hideLoading()
    }
}
/**
 * Launches the save on the page's remembered scope, so a save still running is cancelled when the
 * page leaves composition; each tap starts its own save.
 */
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

// One row of the special date list: the date text opens the editor, the icon on the right deletes it.
@Composable
private fun SpecialDateItemRow(
    date: String,
    onModify: () -> Unit,
    onDelete: () -> Unit
) {
    // Collected as state so the delete icon switches between light and dark drawables when the
    // mode changes.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text area takes all width left of the delete icon and is the modify tap target.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
                    .clickable(onClick = onModify)
                    .padding(start = 10.dp, end = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = date,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Delete tap target, larger than its 15dp icon.
            Box(
                modifier = Modifier
                    .size(35.dp, 45.dp)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(if (isDarkMode) R.drawable.delete_white else R.drawable.delete),
                    contentDescription = null,
                    modifier = Modifier.size(15.dp)
                )
            }
        }
    }
}

/**
 * Rounded full-width button that starts adding a date.
 */
@Composable
private fun AddSpecialDateButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("\uea7e", 15f, colorResource(id = R.color.color_C40000), modifier = Modifier.padding(end = 7.5.dp))
            Text(text = "添加不打卡日期", color = colorResource(id = R.color.color_C40000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Fixed save bar; navigationBarsPadding keeps the button above the system navigation bar.
 */
@Composable
private fun SpecialDateBottomBar(modifier: Modifier = Modifier, onSave: () -> Unit) {
    Row(
        modifier = modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).border(0.5.dp, colorResource(id = R.color.color_DCDCDC)).navigationBarsPadding().padding(top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(.867f)
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(colorResource(id = R.color.color_C40000))
                .clickable(onClick = onSave),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "保存", color = Color.White, fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold)
        }
    }
}


// A non-empty nested "setting" object takes precedence over the map itself; an empty result falls back to the defaults.
private fun Map<String, Any?>.toSpecialDateSettingData(fallbackGroupId: Long = 0L): SpecialDateSettingData {
    // Example: {setting:{groupId:0, group:{groupId:7}, ruleSetting:{specialDate:["2024/1/2"]}}}
    // with fallback 3 gives groupId 7 and dates [2024-01-02].
    val source = get("setting").asMap()?.takeIf { it.isNotEmpty() } ?: this
    // An empty source falls back to defaults built for fallbackGroupId, whose date list is empty.
    val setting = if (source.isEmpty()) createDefaultSpecialDateSettingMap(fallbackGroupId) else source
    val group = setting["group"].asMap().orEmpty()
    val groupId = setting["groupId"].asLong().takeIf { it > 0L }
        ?: group["groupId"].asLong().takeIf { it > 0L }
        ?: fallbackGroupId
    val ruleSetting = setting["ruleSetting"].asMap().orEmpty()
    // The whole setting map goes into the data object together with the extracted, sorted dates.
    return SpecialDateSettingData(
        groupId,
        setting,
        ruleSetting["specialDate"].asStringList().sortSpecialDates(),
    ).normalize()
}

/**
 * Fallback setting used when no setting is passed or a map is empty: status, a group with fixed
 * work hours on defaultWeekList, out-of-office options and rule options with no special dates.
 * groupId is written at the top level and inside group so either lookup finds it.
 */
internal fun createDefaultSpecialDateSettingMap(groupId: Long): Map<String, Any?> = mapOf(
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
            "end" to "18:00",
        ),
        "clockType" to "地点打卡",
        "addressList" to emptyList<Any?>(),
    ),
    "outSetting" to mapOf(
        "status" to true,
        "ifTakephoto" to true,
        "ifRemarks" to true,
    ),
    "ruleSetting" to mapOf(
        "ifTakephoto" to false,
        "lateType" to "",
        "absentType" to "",
        "specialDate" to emptyList<Any?>(),
    ),
)

// Normalised, de-duplicated dates, newest first.
internal fun List<String>.sortSpecialDates(): List<String> =
    mapNotNull { it.normalizeDate().takeIf { date -> date.isNotBlank() } }
        .distinct()
        .sortedByDescending { dateOrderValue(it) }

// Turns "y-m-d" or "y/m/d" into zero-padded "yyyy-MM-dd"; text with fewer than three parts is kept as it is.
private fun String.normalizeDate(): String {
    // Example: " 2024/3/8 " gives 2024-03-08, 2024-3-8-x ignores the fourth part, and 2024-ab-01
    // or a zero part gives an empty string, which sortSpecialDates drops.
    val text = trim()
    if (text.isBlank()) return ""
    val parts = text.split("-", "/")
    // Text such as 20240308 has fewer than three parts and is returned unchanged.
    if (parts.size < 3) return text
    val year = parts[0].toIntOrNull()
    val month = parts[1].toIntOrNull()
    val day = parts[2].toIntOrNull()
    // Only positivity is checked, so 2024-13-40 is still formatted and dateOrderValue later ranks
    // it 0; Locale.US keeps the digits ASCII.
    return if (year != null && month != null && day != null && year > 0 && month > 0 && day > 0) {
        "%04d-%02d-%02d".format(Locale.US, year, month, day)
    } else {
        ""
    }
}

/**
 * Sort key as a yyyymmdd integer, e.g. 2024-03-08 gives 20240308; text that is not a real ISO date
 * gives 0 and sorts after every valid date, keeping its relative order because the sort is stable.
 */
private fun dateOrderValue(date: String): Int {
    val value = runCatching { LocalDate.parse(date.normalizeDate(), DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
    return if (value == null) 0 else value.year * 10000 + value.monthValue * 100 + value.dayOfMonth
}

/**
 * Today's date in the system default zone, formatted yyyy-MM-dd to match normalised entries.
 */
private fun currentDateText(): String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * Status from code, else status, else data.status after one unwrap; non-positive values fall
 * through. Example: {code:0, status:"200"} gives 200, and no usable field gives 0.
 */
private fun responseCode(map: Map<String, Any?>): Int =
    map["code"].asInt().takeIf { it > 0 }
        ?: map["status"].asInt().takeIf { it > 0 }
        ?: map["data"].unwrapData().asMap().orEmpty()["status"].asInt()

private fun responseMsg(map: Map<String, Any?>, default: String): String =
    map.firstString("msg", "message", "errMsg")
        .ifBlank { map["data"].unwrapData().asMap().orEmpty().firstString("msg", "message", "errMsg") }
        .ifBlank { default }

/**
 * If the value is a map with a non-null data entry, returns that entry; otherwise returns the
 * value itself, so exactly one wrapping level is removed.
 */
private fun Any?.unwrapData(): Any? {
    val map = asMap()
    return map?.get("data") ?: this
}

/**
 * First non-blank value among the keys in order; numbers and booleans count as text, other types
 * are skipped.
 */
private fun Map<String, Any?>.firstString(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> get(key)?.asString()?.takeIf { it.isNotBlank() } }.orEmpty()

/**
 * Converts a Map, JSONObject or JSON object string into a string-keyed map with nested JSON values
 * converted too; keys go through toString, and bad JSON or other types give null.
 */
internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value.normalizeJsonValue() }
    is JSONObject -> toMapValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let { text ->
        runCatching { JSONObject(text).toMapValue() }.getOrNull()
    }
    else -> null
}

/**
 * Same for lists: a List, JSONArray or JSON array string; any other type or bad JSON gives an
 * empty list.
 */
private fun Any?.asValueList(): List<Any?> = when (this) {
    is List<*> -> map { it.normalizeJsonValue() }
    is JSONArray -> toListValue()
    is String -> trim().takeIf { it.isNotEmpty() }?.let { text ->
        runCatching { JSONArray(text).toListValue() }.getOrDefault(emptyList())
    }.orEmpty()
    else -> emptyList()
}

/**
 * Numbers and booleans become text; nested objects, nulls and blank strings are dropped.
 */
private fun Any?.asStringList(): List<String> =
    asValueList().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }

private fun JSONObject.toMapValue(): Map<String, Any?> = buildMap {
    keys().forEach { key -> put(key, opt(key).normalizeJsonValue()) }
}

private fun JSONArray.toListValue(): List<Any?> = buildList {
    repeat(length()) { index -> add(opt(index).normalizeJsonValue()) }
}

/**
 * JSONObject.NULL becomes Kotlin null and nested JSON containers are converted recursively, so
 * callers see only maps, lists and plain values.
 */
private fun Any?.normalizeJsonValue(): Any? = when (this) {
    null -> null
    JSONObject.NULL -> null
    is JSONObject -> toMapValue()
    is JSONArray -> toListValue()
    else -> this
}

/**
 * Only strings, numbers and booleans yield text; null, maps and lists give the default.
 */
internal fun Any?.asString(default: String = ""): String = when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> default
}

/**
 * Numbers truncate, e.g. 12.9 gives 12; strings must be whole numbers, so "12.0" gives the
 * default; booleans give 1 or 0.
 */
internal fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

/**
 * Same rules as asLong; a Long outside Int range wraps through toInt.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}
