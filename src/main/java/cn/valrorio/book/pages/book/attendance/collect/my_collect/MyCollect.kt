package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookContactService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.PickerResult
import cn.valrorio.core.services.getHttpManager
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.displayService
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.HorizontalDivider
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

// Request and route constants, and the composable entry points that all forward to the shared page.

private const val DEFAULT_PORTRAIT_URL =
    "https://static.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"

private const val DEFAULT_PORTRAIT_FILE = "46aeda5af72f44ba818423c6cb54799a.png"

/**
 * The request functions below spell these endpoint paths out as literals, so changing a path here
 * does not change what is posted; the literal has to be changed as well.
 */
private const val API_MY_STATISTICS = "attendance/get/myStatisticsData"

private const val API_ATTENDANCE_SETTING = "attendance/get/setting"

private const val API_GROUP_LIST = "attendance/group/list"

private const val API_RECORDS = "attendance/get/records"

private const val API_ROUTE_RECORDS = "attendance/get/routeRecords"

private const val API_CHECK_APPROVAL = "attendance/check/approval"

private const val API_APPROVAL = "attendance/get/approval"

private const val API_ASKOFF_COUNT = "attendance/get/askoffCount"

private const val API_SET_CLOCK_STATUS = "attendance/set/clockStatus"

/**
 * Of these route paths only ROUTE_ASKOFF_RECORDS is referenced. The approval, patch-clock and
 * route-record navigations pass the same paths as literals.
 */
private const val ROUTE_APPROVAL = "pages/book/attendance/approval/approval"

private const val ROUTE_ASKOFF_RECORDS = "pages/book/attendance/askoff/records/records"

private const val ROUTE_PATCH_CLOCK = "pages/book/attendance/patch_clock/patch_clock"

private const val ROUTE_ROUTE_RECORDS = "pages/book/attendance/route/route/route"

@Composable
fun MyCollect(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Params typed Map<String, Any> are accepted here as the shared page's Map<String, Any?>
    // without any conversion.
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}

@Composable
fun MyCollectPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}

@Composable
fun AttendanceCollectMyCollectMyCollectPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookAttendanceCollectMyCollectMyCollectPageBuilder(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookAttendanceCollectMyCollectMyCollectPage(params, modifier, onBack, onNavigate)
}

/**
 * State lives in remembered MutableState holders rather than plain remembered values because the
 * top-level helpers take the holders themselves and write into them from coroutines. The `by`
 * delegates next to each holder are only for reads and writes inside this composable.
 */
@Composable
fun BookAttendanceCollectMyCollectMyCollectPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // One controller instance is shared between LabelDatePicker at the bottom of the layout and
    // openDatePicker, which opens the picker through it.
    val controller = remember { DatePickerController() }
    val logger = remember { Logger("CollectMyCollect") }
    val scope = rememberCoroutineScope()
    // This only captures the user id at first composition. The local syncAppState and every
    // statistics load refresh it from userService.
    val userIdState = remember { mutableStateOf(userService.user.userId) }
    var userId by userIdState
    // When the service has no book, a Book carrying just the service's bookId is used, so the
    // later bookId > 0 checks decide whether any request is sent.
    val currentBookState = remember { mutableStateOf(bookService.getBook()?.copy() ?: Book(bookId = bookService.bookId)) }
    var currentBook by currentBookState
    // nowDate feeds the month title and is the base for the previous/next arrows. Each statistics
    // load overwrites it with the parsed requested date.
    val nowDateState = remember { mutableStateOf(currentMyCollectCalendarDate()) }
    var nowDate by nowDateState
    val targetState = remember { mutableStateOf(MyCollectTargetUser()) }
    var target by targetState
    // Starts with the current month as "yyyy-MM". The date picker opens on this value, and
    // setClockStatus rebuilds the reload date from it.
    val dataState = remember { mutableStateOf(MyStatisticsData(date = currentMonthText())) }
    var data by dataState
    // Holds the type of the single expanded section; an empty string or a type that matches no
    // section leaves every section collapsed.
    val currentSectionTypeState = remember { mutableStateOf("") }
    var currentSectionType by currentSectionTypeState
    val selectedMonthState = remember { mutableStateOf("") }
    var selectedMonth by selectedMonthState
    // Shown in the leave-approval row. getAskoffCount resets it to 0 on invalid ids, a non-200
    // reply or any thrown error.
    val askoffCountState = remember { mutableStateOf(0) }
    var askoffCount by askoffCountState
    val contactsState = remember { mutableStateOf<List<MyCollectGroupNode>>(emptyList()) }
    var contacts by contactsState
    val attendanceSettingState = remember { mutableStateOf(MyCollectAttendanceSetting()) }
    var attendanceSetting by attendanceSettingState
    val showClockDialogState = remember { mutableStateOf(false) }
    var showClockDialog by showClockDialogState
    // Shift name used by the status dialog title and sent as "type" by setClockStatus.
    // chooseSetType sets it, and it returns to "上班" after a successful save.
    val clockTypeState = remember { mutableStateOf("上班") }
    var clockType by clockTypeState
    val selectedStatisticState = remember { mutableStateOf(StatisticsListItem()) }
    var selectedStatistic by selectedStatisticState
    val statusTextState = remember { mutableStateOf("") }
    var statusText by statusTextState
    // rememberUpdatedState lets coroutines and callbacks created earlier call the latest onBack
    // and onNavigate lambdas after recomposition passes new ones.
    val currentBack = rememberUpdatedState(onBack)
    val currentNavigate = rememberUpdatedState(onNavigate)
    // Refreshes the user id and book straight from the services. The launch effect calls it first
    // because every loader after it skips its request unless both ids are positive.
    fun syncAppState() {
        userId = userService.user.userId
        currentBook = bookService.getBook()?.copy() ?: Book(bookId = bookService.bookId)
    }
    // Only fills a blank target name, from the book's contacts.
    suspend fun syncTargetNameByContacts() = syncTargetNameByContacts(currentBookState, targetState, logger)
    // Binds the page's holders to the shared loader, so callers only pass the date text to load.
    suspend fun getData(nextDate: String) = bookAttendanceCollectMyCollectMyCollectPageGetData(
        logger, userIdState, currentBookState, nowDateState, dataState, targetState, selectedMonthState, askoffCountState, nextDate
    )
    suspend fun getGroups() = getGroups(userIdState, currentBookState, contactsState, logger)
    suspend fun getAttendanceSetting() = getAttendanceSetting(userIdState, currentBookState, attendanceSettingState, logger)
    // Steps one month back from nowDate's full date, using today when it is blank. For example,
    // 2024-03-01 becomes 2024-02-01, and the loader then requests month "2024-02".
    fun pre() {
        scope.launch { getData(getMyCollectCalendarDate(nowDate.fullDate.ifBlank { currentDateText() }, -1L, MyCollectDateUnit.MONTH).fullDate) }
    }
    // Same as pre with +1. From 2024-12-01 it loads 2025-01, because LocalDate handles the year
    // rollover.
    fun next() {
        scope.launch { getData(getMyCollectCalendarDate(nowDate.fullDate.ifBlank { currentDateText() }, 1L, MyCollectDateUnit.MONTH).fullDate) }
    }
    // The picker's confirm callback launches the loader on this scope, so the request is cancelled
    // with the page's composition.
    fun openDatePicker() = bookAttendanceCollectMyCollectMyCollectPageOpenDatePicker(
        controller, dataState, scope, logger, userIdState, currentBookState, nowDateState, targetState, selectedMonthState, askoffCountState
    )
    fun openAskoffRecords() {
        // Falls back to the viewer's own id when the target id is zero or negative.
        currentNavigate.value(ROUTE_ASKOFF_RECORDS, mapOf("targetId" to (target.userId.takeIf { it > 0L } ?: userId)))
    }
    // Reads the target user and month from the route, then loads the settings, groups and statistics.
    LaunchedEffect(params) {
        // Has to run first: the id checks in the loaders below read the holders this writes.
        syncAppState()
        // The target may arrive as a Map, a JSONObject or a JSON string; asMap handles each and
        // yields null otherwise, which becomes an empty map here.
        val routeTarget = asMap(params["target"]) ?: emptyMap()
        val routeUserId = resolveTargetUserId(routeTarget, params)
        val routeMonth = resolveRouteMonth(params)
        // Both a positive user id and a parseable month are required. Without them the page toasts
        // "参数错误", navigates back and stops before any request.
        if (routeUserId <= 0L || routeMonth.isBlank()) {
            Uni.showToast("参数错误")
            currentBack.value()
            return@LaunchedEffect
        }
        // The portrait is resolved to an absolute image address now. The header resolves it again,
        // which leaves absolute addresses unchanged.
        target = MyCollectTargetUser(
            routeUserId,
            resolveTargetName(routeTarget, params),
            resolvePortrait(resolveTargetPortrait(routeTarget, params)),
        )
        val routeType = firstString(params, "type").trim()
        // The route's "出勤" maps to the section type "出勤天数" so that section starts expanded. Any
        // other value is used as it is and only expands a section with exactly that type.
        currentSectionType = when {
            routeType == "出勤" -> "出勤天数"
            else -> routeType
        }
        // Stores the route month before any request. The statistics loader overwrites the date
        // again from the date it is given.
        data = data.copy(date = routeMonth)
        // These calls run one after another in this coroutine, so each request finishes before the
        // next starts. If params change, LaunchedEffect cancels the chain and starts over.
        syncTargetNameByContacts()
        getAttendanceSetting()
        getGroups()
        // The month gets day 01 appended, e.g. "2024-03" becomes "2024-03-01", which the loader
        // parses to a concrete date.
        getData("$routeMonth-01")
    }
    // The outer Box lets the date picker and the status dialog be drawn over the scrolling column.
    Box(modifier = modifier.customKeyboardPan().fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
            // The back arrow calls whatever onBack is current at the moment of the tap, through
            // the updated-state holder.
            NavBar("统计", true, false, onBackClick = currentBack.value)
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                // monthTitle turns nowDate into text such as "2024年 / 03月".
                MyCollectMonthSelector(
                    monthTitle = monthTitle(nowDate),
                    onPre = ::pre,
                    onNext = ::next,
                    onPick = ::openDatePicker,
                )
                MyCollectTargetHeader(target)
                // sections() is rebuilt on each recomposition. Its size is passed in so the last
                // section can leave out its bottom divider.
                sections().forEachIndexed { index, section ->
                    MyCollectStatisticSection(
                        config = section,
                        data = sectionData(data, section.type),
                        sectionIndex = index,
                        sectionCount = sections().size,
                        expanded = currentSectionType == section.type,
                        showSectionApproval = sectionApproval(data, section.type),
                        onToggle = { currentSectionType = section.type },
                        onItemClick = { statisticsData ->
                            scope.launch {
                                currentSectionType = section.type
                                onApproval(
                                    currentSectionTypeState, clockTypeState, selectedStatisticState, statusTextState, showClockDialogState,
                                    targetState, userIdState, logger, currentBookState, contactsState, attendanceSettingState,
                                    currentNavigate, scope, statisticsData,
                                )
                            }
                        },
                    )
                    // The leave-approval row is drawn directly below the "请假" section, whether or
                    // not that section is expanded.
                    if (section.type == "请假") {
                        MyCollectAskoffApprovalRow(
                            count = askoffCount,
                            onClick = ::openAskoffRecords,
                        )
                    }
                }
                // The route-record page always receives today's date, not the month being viewed,
                // plus the target id or the viewer's own id as fallback.
                MyCollectRouteRow(onClick = {
                    currentNavigate.value(
                        "pages/book/attendance/route/route/route",
                        mapOf("date" to currentDateText(), "targetId" to (target.userId.takeIf { it > 0L } ?: userId)),
                    )
                })
                Spacer(Modifier.height(50.dp))
            }
        }
        // Declared after the Column so the picker is drawn above the page content.
        LabelDatePicker(controller)
        if (showClockDialog) {
            // Dismissing only clears the flag; the chosen status text stays until a save succeeds
            // or chooseSetType resets it.
            Dialog(onDismissRequest = { showClockDialog = false }) {
                MyCollectStatusDialogContent(
                    statusText,
                    { statusText = it },
                    clockType,
                    { showClockDialog = false },
                    {
                        // The dialog stays open while the save runs; setClockStatus closes it only
                        // after a 200 reply.
                        scope.launch {
                            setClockStatus(
                                logger, statusTextState, targetState, currentBookState, selectedStatisticState, clockTypeState,
                                showClockDialogState, dataState, userIdState, nowDateState, selectedMonthState, askoffCountState,
                            )
                        }
                    },
                    colorResource(R.color.color_8B8B8B),
                    colorResource(R.color.color_C40000),
                )
            }
        }
    }
}

fun onEmptyAction() {}

fun onIgnoredResult(reason: String, payload: Map<String, Any>) {}

/**
 * One-line accessors over MutableState.value. A read through them still registers with snapshot
 * state exactly like reading .value directly.
 */
private fun readUserId(state: MutableState<Long>): Long = state.value

private fun writeUserId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readBook(state: MutableState<Book>): Book = state.value

private fun readCalendarDateInfo(state: MutableState<MyCollectCalendarDateInfo>): MyCollectCalendarDateInfo = state.value

private fun readTargetUser(state: MutableState<MyCollectTargetUser>): MyCollectTargetUser = state.value

private fun readStatistics(state: MutableState<MyStatisticsData>): MyStatisticsData = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readFilterText(state: MutableState<String>): String = state.value

private fun readPageIndex(state: MutableState<Int>): Int = state.value

private fun writePageIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readGroupNodes(state: MutableState<List<MyCollectGroupNode>>): List<MyCollectGroupNode> = state.value

private fun readAttendanceSetting(state: MutableState<MyCollectAttendanceSetting>): MyCollectAttendanceSetting = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLabel(state: MutableState<String>): String = state.value

private fun readStatisticsItem(state: MutableState<StatisticsListItem>): StatisticsListItem = state.value

private fun readHintText(state: MutableState<String>): String = state.value

/**
 * Run at the start of every statistics load, so a user or book change made elsewhere is picked up
 * before the ids are checked.
 */
private fun syncAppState(
    userId: MutableState<Long>,
    book: MutableState<Book>
) {
    writeUserId(userId, userService.getUser().userId)
    val serviceBook = bookService.getBook()
    if (serviceBook != null) {
        book.value = serviceBook.copy()
    } else {
        // No book from the service: keep the current book but take the service's book id
        book.value = readBook(book).copy(bookId = bookService.getBookId())
    }
}

/**
 * Does nothing unless both the book id and the target id are positive. The contact list is fetched
 * on the IO dispatcher.
 */
private suspend fun syncTargetNameByContacts(
    book: MutableState<Book>,
    targetUser: MutableState<MyCollectTargetUser>,
    logger: Logger
) {
    if (readBook(book).bookId <= 0L || readTargetUser(targetUser).userId <= 0L) return
    runCatching {
        val contacts = withContext(Dispatchers.IO) {
            bookContactService.getContacts(readBook(book).bookId)
        }
        // Only the first contact whose userId equals the target's is used. Without a match, the
        // target keeps its route name and portrait.
        val matched = contacts.firstOrNull { it.userId == readTargetUser(targetUser).userId }
        if (matched != null) {
            // A blank contact name keeps the current name, but the portrait is always replaced; a
            // blank contact portrait resolves to the default image.
            targetUser.value = readTargetUser(targetUser).copy(
                name = matched.name.ifBlank { readTargetUser(targetUser).name },
                portraitUrl = resolvePortrait(matched.portrait)
            )
        }
    }.onFailure {
        // Errors are only logged. The target keeps its route values, and the rest of the launch
        // sequence continues.
        logger.error("[CollectMyCollect] sync target name error", it.message.orEmpty())
    }
}

private suspend fun getAttendanceSetting(
    userId: MutableState<Long>,
    book: MutableState<Book>,
    attendanceSetting: MutableState<MyCollectAttendanceSetting>,
    logger: Logger
) {
    // Invalid ids reset the setting to its defaults, so the membership check then relies only on
    // the book role and the group manager flags.
    if (readUserId(userId) <= 0L || readBook(book).bookId <= 0L) {
        attendanceSetting.value = MyCollectAttendanceSetting()
        return
    }
    runCatching {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/get/setting",
                mapOf("userId" to readUserId(userId), "bookId" to readBook(book).bookId, "groupId" to 0L)
            )
        }
        // A non-200 reply returns from the runCatching block and keeps whatever setting was stored
        // before.
        if (responseCode(response) != 200) return@runCatching
        val data = unwrapData(response["data"])
        val payload = asMap(data) ?: emptyMap<String, Any>()
        val setting = asMap(payload["setting"])
        // The setting may be nested under "setting" or sit flat in the payload. The nested map is
        // used only when it exists and is not empty.
        val target = if (setting.isNullOrEmpty()) payload else setting
        val statusText = firstString(target, "status")
        attendanceSetting.value = MyCollectAttendanceSetting(
            status = statusText.ifBlank { "\u5173\u95ED" },
            groupId = firstLong(target, "groupId")
        )
    }.onFailure {
        logger.error("[CollectMyCollect] attendance/get/setting error", it.message.orEmpty())
    }
}

// Loads the attendance groups of the current book; any failure leaves the list empty.
private suspend fun getGroups(
    userId: MutableState<Long>,
    currentBook: MutableState<Book>,
    groups: MutableState<List<MyCollectGroupNode>>,
    log: Logger
) {
    // Without a positive user id and book id the group list is cleared and no request is sent.
    if (userId.value <= 0 || currentBook.value.bookId <= 0) {
        groups.value = emptyList()
        return
    }
    try {
        val resp = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/group/list",
                mapOf("userId" to userId.value, "bookId" to currentBook.value.bookId)
            )
        }
        val code = responseCode(resp)
        if (code == 200) {
            // toRecordRows accepts either a bare list of rows or an object holding the rows under
            // "list".
            val rows = toRecordRows(unwrapData(resp["data"]))
            // Missing keys become 0, false and "", so a row without "manager" never grants the
            // manager path in the membership check.
            groups.value = rows.map {
                MyCollectGroupNode(
                    userId = firstLong(it, "userId"),
                    manager = firstBoolean(it, "manager"),
                    role = firstString(it, "role")
                )
            }
        } else {
            groups.value = emptyList()
        }
    } catch (e: Throwable) {
        log.error("[CollectMyCollect] attendance/group/list error", e.message ?: "")
        groups.value = emptyList()
    }
}

// Loads the askoff count of the target user for the selected date; any failure yields 0.
private suspend fun getAskoffCount(
    userId: MutableState<Long>,
    target: MutableState<MyCollectTargetUser>,
    currentBook: MutableState<Book>,
    myData: MutableState<MyStatisticsData>,
    askoffCount: MutableState<Int>
) {
    // All four values must be usable, including the statistics month text, which is sent as the
    // "date" field, e.g. "2024-03".
    if (userId.value <= 0 || target.value.userId <= 0 || currentBook.value.bookId <= 0 || myData.value.date.isBlank()) {
        askoffCount.value = 0
        return
    }
    try {
        val resp = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "attendance/get/askoffCount",
                mapOf(
                    "userId" to userId.value,
                    "targetId" to target.value.userId,
                    "bookId" to currentBook.value.bookId,
                    "date" to myData.value.date
                )
            )
        }
        val code = responseCode(resp)
        // The unwrapped data must be numeric, a numeric string or a boolean; anything else counts
        // as 0, as does a non-200 code.
        askoffCount.value = if (code == 200) asInt(unwrapData(resp["data"])) else 0
    } catch (_: Throwable) {
        askoffCount.value = 0
    }
}

// Loads the statistics of the target user for the month of the given date, then refreshes the leave count.
private suspend fun bookAttendanceCollectMyCollectMyCollectPageGetData(
    logger: Logger,
    currentUserIdState: MutableState<Long>,
    bookState: MutableState<Book>,
    calendarDateState: MutableState<MyCollectCalendarDateInfo>,
    statisticsState: MutableState<MyStatisticsData>,
    targetUserState: MutableState<MyCollectTargetUser>,
    monthTextState: MutableState<String>,
    loadingState: MutableState<Int>,
    monthText: String
) {
    // The user id and book are refreshed before every load.
    syncAppState(currentUserIdState, bookState)
    // Parses the given text into a date, e.g. "2024-03-01" or "2024-03" (day 1). Text that cannot
    // be parsed yields today.
    val nextCalendarDate = getMyCollectCalendarDate(monthText, 0, MyCollectDateUnit.DAY)
    calendarDateState.value = nextCalendarDate
    // Derives "yyyy-MM" from the parsed date; it is both the request month and the stored
    // statistics date.
    val nextMonthText = toMonthText(readCalendarDateInfo(calendarDateState))
    // The month is stored before the request, so the title and picker move to the new month even
    // if the request later fails.
    statisticsState.value = readStatistics(statisticsState).copy(date = nextMonthText)
    // With no valid target or book, only the calendar and month text change and nothing is
    // requested.
    if (readTargetUser(targetUserState).userId <= 0 || readBook(bookState).bookId <= 0) {
        return
    }

    Uni.showLoading()
    try {
        val rawResult = withContext(Dispatchers.IO) {
            // The statistics are requested with the target's user id, not the viewer's.
            getHttpManager().post<Map<String, Any?>>(
                "attendance/get/myStatisticsData",
                mapOf(
                    "userId" to readTargetUser(targetUserState).userId,
                    "bookId" to readBook(bookState).bookId,
                    "date" to nextMonthText
                )
            )
        }
        // The loading indicator is hidden before the reply is checked; the catch block hides it
        // too when the request throws.
        Uni.hideLoading()
        // On a non-200 code the previous lists stay in place under the new month text.
        if (responseCode(rawResult) == 200) {
            val statistics = toMyStatisticsData(unwrapData(rawResult["data"]))
            // When the server sends no usable date, the requested month is kept. A server date
            // such as "2024/3" is normalized to "2024-03".
            statisticsState.value = statistics.copy(date = statistics.date.ifBlank { nextMonthText })
            // This stores the date text passed in, which may be a full date such as "2024-03-01",
            // not the "yyyy-MM" form.
            monthTextState.value = monthText
        }
        // The leave count is refreshed after every request that returns, including non-200
        // replies, and reads the month from the statistics just stored.
        getAskoffCount(currentUserIdState, targetUserState, bookState, statisticsState, loadingState)
    } catch (error: Exception) {
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/get/myStatisticsData error", error.message ?: "")
    }
}

private fun bookAttendanceCollectMyCollectMyCollectPageShowAttendance(
    bookState: MutableState<Book>,
    groupNodesState: MutableState<List<MyCollectGroupNode>>,
    attendanceSettingState: MutableState<MyCollectAttendanceSetting>
): Boolean {
    // The book role "管理员" grants access without looking at groups or settings.
    if (readBook(bookState).bookRole == "管理员") {
        return true
    }
    // Being the manager of any one group is enough.
    for (groupNode in readGroupNodes(groupNodesState)) {
        if (groupNode.manager) {
            return true
        }
    }
    // Otherwise the setting must read "开启" and name a positive group. For example, status "开启"
    // with groupId 0 gives false.
    return readAttendanceSetting(attendanceSettingState).status == "开启" &&
        readAttendanceSetting(attendanceSettingState).groupId > 0
}

private fun bookAttendanceCollectMyCollectMyCollectPageCheckAttendanceMember(
    bookState: MutableState<Book>,
    groupNodesState: MutableState<List<MyCollectGroupNode>>,
    attendanceSettingState: MutableState<MyCollectAttendanceSetting>
): Boolean {
    // On success no dialog is shown and the caller goes on at once.
    if (bookAttendanceCollectMyCollectMyCollectPageShowAttendance(
        bookState = bookState,
        groupNodesState = groupNodesState,
        attendanceSettingState = attendanceSettingState
    )
    ) {
        return true
    }

    // The modal does not block: false is returned right away, and the confirm callback runs later
    // on its own.
    Uni.showModal(
        title = "提示",
        content = "您不在“考勤打卡成员”里，无需打卡！如需打卡请让管理员把您添加到对应的考勤组里“考勤打卡成员”里即可。",
        showCancel = true,
        cancelText = "取消",
        confirmText = "联系管理员"
    ) { modal ->
        if (modal.confirm) {
            // Dials the book owner's phone. When the owner or the phone is missing, a toast is
            // shown instead.
            val phone = readBook(bookState).owner?.phone.orEmpty()
            if (phone.isBlank()) {
                Uni.showToast("未找到管理员联系方式")
            } else {
                Uni.makePhoneCall(phone)
            }
        }
    }
    return false
}

private fun bookAttendanceCollectMyCollectMyCollectPageOpenDatePicker(
    datePickerController: DatePickerController,
    statisticsState: MutableState<MyStatisticsData>,
    scope: CoroutineScope,
    logger: Logger,
    currentUserIdState: MutableState<Long>,
    bookState: MutableState<Book>,
    calendarDateState: MutableState<MyCollectCalendarDateInfo>,
    targetUserState: MutableState<MyCollectTargetUser>,
    monthTextState: MutableState<String>,
    loadingState: MutableState<Int>
) {
    // The picker range ends in December of the current year, so future months of this year can be
    // chosen but later years cannot.
    val today = LocalDate.now()
    val statistics = readStatistics(statisticsState)
    // The picker opens in year-month mode on the stored statistics month, or the current month
    // when it is blank, with the newest years listed first.
    datePickerController.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH,
            value = statistics.date.ifBlank { currentMonthText() },
            start = "1970-01",
            end = "${today.year}-12",
            sortOrder = DatePickerSortOrder.DESC,
            onConfirm = { result: PickerResult ->
                val selectedMonthText = toYearMonthText(result.label)
                if (selectedMonthText.isNotBlank()) {
                    // The loader gets "yyyy-MM" text, which parseLocalDate reads as the first day
                    // of that month.
                    scope.launch {
                        bookAttendanceCollectMyCollectMyCollectPageGetData(
                            logger = logger,
                            currentUserIdState = currentUserIdState,
                            bookState = bookState,
                            calendarDateState = calendarDateState,
                            statisticsState = statisticsState,
                            targetUserState = targetUserState,
                            monthTextState = monthTextState,
                            loadingState = loadingState,
                            monthText = selectedMonthText
                        )
                    }
                }
            }
        )
    )
}

/** 拉取考勤记录并打开审批页。 */
internal suspend fun getRecord(
    logger: Logger,
    userIdState: MutableState<Long>,
    currentBookState: MutableState<Book>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    item: StatisticsListItem,
    type: String,
    subject: String,
) {
    // Only the viewer's ids are checked here. The item id, type and subject are sent as they are.
    if (userIdState.value <= 0L || currentBookState.value.bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    Uni.showLoading()
    try {
        val data = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("attendance/get/records", mapOf(
                "userId" to userIdState.value,
                "id" to item.id,
                "bookId" to currentBookState.value.bookId,
                "type" to type,
                "subject" to subject,
            ))
        }
        Uni.hideLoading()
        // On 200 the unwrapped record is passed to the approval route under "record", or an empty
        // map when the data is null.
        if (responseCode(data) == 200) {
            openApprovalPage(navigateState, logger, mapOf("record" to (unwrapData(data["data"]) ?: emptyMap<String, Any?>())))
        } else {
            // Shows the server's "msg", or "加载失败" when it is blank.
            Uni.showToast(responseMsg(data, "加载失败"))
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/get/records error", e.message ?: "")
    }
}

/** 拉取审批单并打开审批页。 */
internal suspend fun applyApproval(
    logger: Logger,
    userIdState: MutableState<Long>,
    currentBookState: MutableState<Book>,
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    item: StatisticsListItem,
) {
    // The approval id sent is item.approval, not the item's own id.
    if (userIdState.value <= 0L || currentBookState.value.bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    Uni.showLoading()
    try {
        val data = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("attendance/get/approval", mapOf(
                "userId" to userIdState.value,
                "id" to item.approval,
                "bookId" to currentBookState.value.bookId,
            ))
        }
        Uni.hideLoading()
        // A non-200 reply ends here silently, with no toast, unlike getRecord.
        if (responseCode(data) != 200) return
        openApprovalPage(navigateState, logger, mapOf("approval" to (unwrapData(data["data"]) ?: emptyMap<String, Any?>())))
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/get/approval error", e.message ?: "")
    }
}

/**
 * runCatching catches anything thrown by the navigation callback, logs it and shows "打开失败" instead
 * of letting it reach the calling coroutine.
 */
private suspend fun openApprovalPage(
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    logger: Logger,
    map: Map<String, Any>,
) {
    runCatching { navigateState.value("pages/book/attendance/approval/approval", map) }
        .onFailure {
            logger.error("[CollectMyCollect] open approval error", it.message ?: "")
            Uni.showToast("打开失败")
        }
}

/**
 * Same handling as openApprovalPage, for the patch-clock route.
 */
private suspend fun openPatchClock(
    navigateState: State<(String, Map<String, Any>) -> Unit>,
    logger: Logger,
    map: Map<String, Any>,
) {
    runCatching { navigateState.value("pages/book/attendance/patch_clock/patch_clock", map) }
        .onFailure {
            logger.error("[CollectMyCollect] open patch-clock error", it.message ?: "")
            Uni.showToast("打开失败")
        }
}

internal suspend fun patchClock(
    logger: Logger,
    book: MutableState<Book>,
    groups: MutableState<List<MyCollectGroupNode>>,
    attendanceSetting: MutableState<MyCollectAttendanceSetting>,
    userInfo: MutableState<Long>,
    notifyFn: State<(String, Map<String, Any?>) -> Unit>,
    scope: CoroutineScope,
    type: String,
    item: StatisticsListItem,
) {
    // The membership check comes first; when it fails, its own modal is already showing and
    // nothing else happens.
    if (!bookAttendanceCollectMyCollectMyCollectPageCheckAttendanceMember(book, groups, attendanceSetting)) {
        return
    }
    if (readUserId(userInfo) <= 0L || book.value.bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    // Only the day part of the item date is used, e.g. "2024-03-05 08:30" gives "2024-03-05".
    val day = itemDate(item)
    val pathData = mapOf("date" to day)
    // This map goes to the patch-clock page. "records" holds just the date, and the subject is
    // picked by shift: "上班" gets the on-duty text, any other type the off-duty text.
    val message = mapOf(
        "records" to pathData,
        "subject" to (if (type == "上班") "申请上班补卡" else "申请下班补卡"),
        "type" to type,
    )

    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "attendance/check/approval",
                data = mapOf(
                    "date" to day,
                    "subject" to "补卡",
                    "type" to type,
                    "userId" to readUserId(userInfo),
                    "bookId" to book.value.bookId,
                ),
            )
        }
        // true when no approval is pending, so the patch clock can be opened directly
        val canApply = asBoolean(unwrapData(response["data"]))
        Uni.hideLoading()
        if (canApply) {
            openPatchClock(notifyFn, logger, message)
            return
        }
        // The modal callback is not a coroutine, so the confirm path has to launch on the scope to
        // call the suspending opener.
        Uni.showModal(
            title = "提示",
            content = "当前已有待审批打卡，确定覆盖并重新打卡吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            success = {
                if (it.confirm) {
                    scope.launch {
                        openPatchClock(notifyFn, logger, message)
                    }
                }
            },
        )
    } catch (e: Exception) {
        // Any thrown error hides the loading indicator, is logged, and shows the network toast.
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/check/approval error", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    }
}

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
    // An empty status means no option was picked in the dialog.
    if (resultState.value.isBlank()) {
        Uni.showToast("请选择")
        return
    }
    // The change is saved for the target user's id, not the viewer's.
    if (targetState.value.userId <= 0L || bookState.value.bookId <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }

    Uni.showLoading("正在修改...")

    try {
        val json = withContext(Dispatchers.IO) {
            // "date" is the item's day part and "type" is the shift chosen in chooseSetType, e.g.
            // "上班".
            val params = mapOf(
                "userId" to targetState.value.userId,
                "bookId" to bookState.value.bookId,
                "status" to resultState.value,
                "date" to itemDate(itemState.value),
                "type" to typeState.value
            )
            httpManager.post<Map<String, Any?>>("attendance/set/clockStatus", params)
        }

        Uni.hideLoading()

        val code = responseCode(json)
        // On failure the dialog and the chosen status stay, so the user can retry.
        if (code != 200) {
            Uni.showToast(responseMsg(json, "修改失败"))
            return
        }

        // These resets close the dialog and prepare the next open with no status and the "上班"
        // shift.
        resultState.value = ""
        typeState.value = "上班"
        flagState.value = false

        Uni.showToast("修改成功")

        // 重新加载当月数据
        val date = statisticsState.value.date + "-01"
        // The arguments are positional and must follow the loader's parameter order: user-id
        // holder, book, calendar, statistics, target, month text, leave count, date.
        bookAttendanceCollectMyCollectMyCollectPageGetData(logger, dateState, bookState, calendarState, statisticsState, targetState, remarkState, positionState, date)
    } catch (err: Exception) {
        Uni.hideLoading()
        logger.error("[CollectMyCollect] attendance/set/clockStatus error", err.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    }
}

// 考勤管理选择类型
internal suspend fun chooseSetType(
    typeState: MutableState<String>,
    itemState: MutableState<StatisticsListItem>,
    remarkState: MutableState<String>,
    flagState: MutableState<Boolean>,
    item: StatisticsListItem,
    itemList: List<String>
) {
    // Suspends until the action sheet reports a tap. An empty list gives -1 without showing a
    // sheet.
    val itemIndex = showActionSheetAwait(itemList)
    // A negative index returns before any state is written, so the dialog does not open.
    if (itemIndex < 0) return

    // Index 0 means "上班"; every other index means "下班", so itemList is expected to list the
    // on-duty entry first.
    typeState.value = if (itemIndex == 0) "上班" else "下班"
    itemState.value = item
    remarkState.value = ""
    // Setting the flag is what shows the status dialog on the next recomposition.
    flagState.value = true
}

@Composable
internal fun MyCollectArrowButton(symbol: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .width(40.dp)
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(symbol = symbol, iconSize = 13f, iconColor = colorResource(R.color.color_000000))
    }
}

// Emits the header row followed by a thin divider line, both in the caller's layout.
@Composable
private fun MyCollectTargetHeader(user: MyCollectTargetUser) {
    // The avatar and name sit at the start and the fixed "考勤统计" label at the end, on a white 60 dp
    // strip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // The image is cropped to fill the 40 dp circle.
                ImageThumb(
                    src = resolvePortrait(user.portraitUrl),
                    imageWidth = 40.dp,
                    imageHeight = 40.dp,
                    imageBorderRadius = 20.dp,
                    objectFit = ContentScale.Crop,
                )
            }

            Text(
                text = user.name,
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        Text(
            text = "考勤统计",
            modifier = Modifier.padding(end = 15.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC)),
    )
}

// Draws a single statistics section: a header row that toggles the section, an
// optional divider and approval mark, and the expandable list of items.
@Composable
private fun MyCollectStatisticSection(
    config: StatisticSectionConfig,
    data: StatisticsSectionData,
    sectionIndex: Int,
    sectionCount: Int,
    expanded: Boolean,
    showSectionApproval: Boolean,
    onToggle: () -> Unit,
    onItemClick: (StatisticsListItem) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onToggle),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height(52.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = config.title,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = data.content,
                            modifier = Modifier.padding(end = 5.dp),
                            color = colorResource(
                                if (config.canHighlight && itemCount(data.content) > 0) {
                                    R.color.color_C40000
                                } else {
                                    R.color.color_A9A9A9
                                }
                            ),
                            fontSize = displayService.getFontSize(14f).sp
                        )
                        // The chevron glyph follows the expanded flag.
                        val icon = if (expanded) "\uEAB6" else "\uEAB5"
                        Icon(
                            icon,
                            13f,
                            colorResource(R.color.color_A9A9A9)
                        )
                    }
                }
                // The divider is left out under the last section; with eight sections, index 7 has
                // none.
                if (sectionIndex != sectionCount - 1) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.92f)
                            .height(0.5.dp)
                            .align(Alignment.BottomCenter)
                            .background(colorResource(R.color.color_DCDCDC))
                    )
                }
                // The approval mark is centered over the header by the Box's content alignment.
                if (showSectionApproval) {
                    Image(
                        painter = painterResource(R.drawable.approval),
                        contentDescription = null,
                        modifier = Modifier.size(35.dp)
                    )
                }
            }
        }
        // Only the expanded section emits its list, so at most one list is in the layout at a
        // time.
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.End
            ) {
                // An empty list shows the section's empty text, e.g. "无迟到".
                if (data.list.isEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .background(colorResource(R.color.color_F0F0F0)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = config.noText,
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(15f).sp
                        )
                    }
                }
                // Each row gets the section type so its text and colors follow that section's
                // rules.
                data.list.forEach { item ->
                    MyCollectListItemRow(
                        config.type,
                        item,
                        { onItemClick(item) }
                    )
                }
            }
        }
    }
}

@Composable
private fun MyCollectListItemRow(
    type: String,
    item: StatisticsListItem,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
            ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(45.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The date and the status text each take half of the 92% width and are cut off
                // with an ellipsis.
                Text(
                    modifier = Modifier.weight(1f),
                    text = item.date,
                    color = colorResource(R.color.color_272727),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Late arrivals and early leaves are highlighted in red
                Text(
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    text = listItemText(type, item),
                    color = if (type == "迟到" || type == "早退")
                        colorResource(R.color.color_C40000)
                    else
                        colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Thin divider along the bottom of the row
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(0.5.dp)
                    .align(Alignment.BottomCenter)
                    .background(colorResource(R.color.color_FFFFFF))
            )

            // The approval mark appears when the item has a non-zero approval id, except in the
            // "请假" and "平均工时" sections.
            if (type != "请假" && type != "平均工时" && item.approval != 0L) {
                Image(
                    painter = painterResource(id = R.drawable.approval),
                    modifier = Modifier.size(35.dp),
                    contentDescription = null
                )
            }
        }
    }
}

// Leave-approval row: a clickable strip with the title, the pending count with an
// icon, and an approval badge shown when the count is positive.
@Composable
private fun MyCollectAskoffApprovalRow(count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f).height(52.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "请假审批",
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    color = colorResource(R.color.color_000000)
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is shown as text such as "2个", red when positive.
                    Text(
                        "${count}个",
                        Modifier.padding(end = 5.dp),
                        color = colorResource(if (count > 0) R.color.color_C40000 else R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                    Icon("\uEAC3", 13f, colorResource(R.color.color_A9A9A9))
                }
            }
            // The approval badge is centered over the row by the Box's content alignment.
            if (count > 0) {
                Image(
                    painterResource(R.drawable.approval),
                    contentDescription = null,
                    modifier = Modifier
                        .size(35.dp)
                )
            }
        }
    }
}

@Composable
private fun MyCollectRouteRow(onClick: () -> Unit) {
    // In dark theme only the title text changes to white; the background still comes from the
    // white color resource.
    val isDarkMode = isSystemInDarkTheme()
    val textColor = if (isDarkMode) Color.White else colorResource(R.color.color_000000)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(0.92f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "行程记录",
                color = textColor,
                fontSize = displayService.getFontSize(15f).sp,
            )
            // The same icon escape as the leave-approval row, written in lower case.
            Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9))
        }
    }
}

/**
 * Selection state is hoisted: the radio buttons only report "1" or "2" through onResultChange, so
 * the caller must pass the new value back as result for the selection to move.
 */
// 状态弹窗内容：标题、考勤状态选项，以及底部的取消 / 确定按钮
@Composable
fun MyCollectStatusDialogContent(
    status: String,
    onStatusSelected: (String) -> Unit,
    shiftName: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    cancelColor: Color,
    confirmColor: Color
) {
    // Each option reports its own label, such as "正常" or "旷工", through onStatusSelected. The
    // option whose label equals status is drawn as selected, so nothing moves until the caller
    // passes the new label back as status.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.82f)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "修改${shiftName}状态",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        HorizontalDivider(color = colorResource(R.color.color_F0F0F0), thickness = 0.5.dp)

        // 选项列表；"迟到" 只在上班时显示，"早退" 只在下班时显示
        val normalSelected = status == "正常"
        // Each option's lambda is remembered per onStatusSelected instance and rebuilt only when a
        // different callback is passed.
        val normalAction = remember(onStatusSelected) { { onStatusSelected("正常") } }
        StatusOptionRow("正常", normalSelected, normalAction)

        if (shiftName == "上班") {
            val lateSelected = status == "迟到"
            val lateAction = remember(onStatusSelected) { { onStatusSelected("迟到") } }
            StatusOptionRow("迟到", lateSelected, lateAction)
        }

        if (shiftName == "下班") {
            val earlySelected = status == "早退"
            val earlyAction = remember(onStatusSelected) { { onStatusSelected("早退") } }
            StatusOptionRow("早退", earlySelected, earlyAction)
        }

        // "正常" and "旷工" are offered for every shift, so the dialog shows three options for either
        // shift.
        val absentSelected = status == "旷工"
        val absentAction = remember(onStatusSelected) { { onStatusSelected("旷工") } }
        StatusOptionRow("旷工", absentSelected, absentAction)

        // 底部 20dp 间距
        Spacer(modifier = Modifier.height(20.dp))

        // 下方分割线
        HorizontalDivider(color = colorResource(R.color.color_F0F0F0), thickness = 0.5.dp)

        // 底部按钮行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 取消按钮
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .clickable(onClick = onCancel),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel only calls onCancel; closing the dialog is up to the caller.
                Text(
                    text = "取消",
                    color = cancelColor,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                )
            }

            // 中间竖线
            Box(
                modifier = Modifier
                    .width(0.5.dp)
                    .height(60.dp)
                    .background(colorResource(R.color.color_DCDCDC))
            )

            // 确定按钮
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp)
                    .clickable(onClick = onConfirm),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Confirm only calls onConfirm; the caller decides whether the dialog closes.
                Text(
                    text = "确定",
                    color = confirmColor,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

private fun sections(): List<StatisticSectionConfig> {
    // List order is the on-screen order. The type strings must match the keys in sectionData,
    // sectionApproval and listItemText, and "外勤" is shown under the out-of-range clock title.
    return listOf(
        StatisticSectionConfig("出勤天数", "出勤天数", "无出勤天数", false, true),
        StatisticSectionConfig("迟到", "迟到", "无迟到", true, true),
        StatisticSectionConfig("早退", "早退", "无早退", true, true),
        StatisticSectionConfig("缺卡", "缺卡", "无缺卡", true, true),
        StatisticSectionConfig("旷工", "旷工", "无旷工", true, true),
        StatisticSectionConfig("请假", "请假", "无请假", true, true),
        StatisticSectionConfig("外勤", "超出范围打卡", "无超出范围打卡", true, true),
        StatisticSectionConfig("平均工时", "平均工时", "无平均工时", false, false)
    )
}

private fun sectionData(data: MyStatisticsData, type: String): StatisticsSectionData {
    // Any type not listed, including "平均工时", falls through to the hour data.
    return when (type) {
        "出勤天数" -> data.clock
        "迟到" -> data.late
        "早退" -> data.leave
        "缺卡" -> data.miss
        "旷工" -> data.absent
        "请假" -> data.askoff
        "外勤" -> data.out
        else -> data.hour
    }
}

private fun sectionApproval(data: MyStatisticsData, type: String): Boolean {
    // The attendance-days and average-hours sections never show a section approval mark, whatever
    // the server sends.
    return when (type) {
        "出勤天数", "平均工时" -> false
        else -> sectionData(data, type).approval
    }
}

private fun listItemText(type: String, item: StatisticsListItem): String {
    // "迟到" and "早退" drop every occurrence of "0分钟" from the content. "外勤" and "出勤天数" prefix "上下班"
    // when the item type is "下班", and "上班" otherwise.
    return when (type) {
        "迟到" -> item.content.replace("0分钟", "")
        "早退" -> item.content.replace("0分钟", "")
        "外勤" -> "${if (item.type == "下班") "上下班" else "上班"} ${item.content}"
        "缺卡" -> {
            // A non-blank today value is used as the prefix. Otherwise "下班" items get "下班" and all
            // others "上下班"; for example, type "上班" with content "x" gives "上下班 x".
            val time = item.today.ifBlank { if (item.type == "下班") "下班" else "上下班" }
            "$time ${item.content}"
        }
        "出勤天数" -> "${if (item.type == "下班") "上下班" else "上班"} ${item.content}"
        else -> item.content
    }
}

internal fun subjectByType(type: String): String {
    // Only "出勤天数" is renamed, to "出勤"; every other type, including "外勤", is returned unchanged.
    return when (type) {
        "出勤天数" -> "出勤"
        "外勤" -> "外勤"
        else -> type
    }
}

private fun itemCount(text: String): Int {
    // Strips the units and parses the rest: "3次" gives 3, "2天" gives 2, while "1.5天", blank text
    // or other text gives 0.
    return text.replace("次", "").replace("天", "").trim().toIntOrNull() ?: 0
}

internal fun itemDate(item: StatisticsListItem): String {
    // Takes the text before the first space, e.g. "2024-03-05 08:30" gives "2024-03-05". If that
    // part is blank because the text starts with a space, the whole text is returned.
    return item.date.split(" ").firstOrNull().orEmpty().ifBlank { item.date }
}

@Composable
private fun StatusOptionRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Each option is a 62 dp clickable row followed by its own thin divider.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(end = 15.dp),
                color = colorResource(if (selected) R.color.color_C40000 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold
            )
            Image(
                painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(22.5.dp)
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )
    }
}

// Returns the tapped index, or -1 when there is nothing to choose from.
internal suspend fun showActionSheetAwait(itemList: List<String>): Int {
    if (itemList.isEmpty()) return -1
    // The tapped index is delivered only while the waiting coroutine is still active, so a late
    // callback after cancellation resumes nothing.
    return suspendCancellableCoroutine { continuation ->
        Uni.showActionSheet(itemList, "取消") { result ->
            if (continuation.isActive) {
                continuation.resume(result.tapIndex)
            }
        }
    }
}

private fun toMyStatisticsData(value: Any?): MyStatisticsData {
    // Each section is read from its own key. A missing or malformed section becomes empty content,
    // an empty list and no approval, and the date is normalized to "yyyy-MM".
    val map = asMap(value).orEmpty()
    return MyStatisticsData(
        date = normalizeMonth(firstString(map, "date")),
        hour = toStatisticsSectionData(map["hour"]),
        clock = toStatisticsSectionData(map["clock"]),
        rest = toStatisticsSectionData(map["rest"]),
        late = toStatisticsSectionData(map["late"]),
        leave = toStatisticsSectionData(map["leave"]),
        miss = toStatisticsSectionData(map["miss"]),
        absent = toStatisticsSectionData(map["absent"]),
        askoff = toStatisticsSectionData(map["askoff"]),
        out = toStatisticsSectionData(map["out"])
    )
}

private fun toStatisticsSectionData(value: Any?): StatisticsSectionData {
    val map = asMap(value).orEmpty()
    // List entries that are not maps are dropped by asMapList, and "approval" is false when the
    // key is absent.
    return StatisticsSectionData(
        content = firstString(map, "content"),
        list = asMapList(map["list"]).map { record -> toStatisticsListItem(record) },
        approval = firstBoolean(map, "approval")
    )
}

private fun toStatisticsListItem(record: Map<String, Any?>): StatisticsListItem {
    // Missing numeric fields become 0 and text fields "". raw keeps the whole record map for code
    // that needs fields not copied here.
    return StatisticsListItem(
        id = firstLong(record, "id"),
        approval = firstLong(record, "approval"),
        date = firstString(record, "date"),
        type = firstString(record, "type"),
        content = firstString(record, "content"),
        today = firstString(record, "today"),
        raw = record
    )
}

// Prefers the record's ids over the route's; ids that are not positive count as missing.
private fun resolveTargetUserId(targetRecord: Map<String, Any?>, routeParams: Map<String, Any?>): Long {
    // For example, a record with "userId" 0 and "id" 42 gives 42. When nothing is positive, the
    // route "id" is returned as it is, possibly 0 or negative, and the caller rejects it.
    return firstLong(targetRecord, "userId").takeIf { it > 0L }
        ?: firstLong(targetRecord, "id").takeIf { it > 0L }
        ?: firstLong(routeParams, "userId").takeIf { it > 0L }
        ?: firstLong(routeParams, "id")
}

private fun resolveTargetName(targetRecord: Map<String, Any?>, routeParams: Map<String, Any?>): String {
    // The record's name wins over the route's; both are trimmed, and a blank result stays blank.
    return firstString(targetRecord, "name").trim().ifBlank {
        firstString(routeParams, "name").trim()
    }
}

private fun resolveTargetPortrait(targetRecord: Map<String, Any?>, routeParams: Map<String, Any?>): String {
    // Tries the record's "portraitUrl" and "portrait", then the route's, taking the first
    // non-blank trimmed value.
    return firstString(targetRecord, "portraitUrl").trim().ifBlank {
        firstString(targetRecord, "portrait").trim()
    }.ifBlank {
        firstString(routeParams, "portraitUrl").trim()
    }.ifBlank {
        firstString(routeParams, "portrait").trim()
    }
}

private fun resolveRouteMonth(routeParams: Map<String, Any?>): String {
    // Tries "date", "monthDate" and "month" in turn, each normalized, e.g. "2024/3/15" gives
    // "2024-03".
    return normalizeMonth(firstString(routeParams, "date"))
        .ifBlank { normalizeMonth(firstString(routeParams, "monthDate")) }
        .ifBlank { normalizeMonth(firstString(routeParams, "month")) }
}

internal fun currentDateText(): String {
    // ISO format, e.g. "2024-03-05".
    return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
}

private fun currentMonthText(): String {
    // "yyyy-MM" of today's date, e.g. "2024-03".
    return toMonthText(currentMyCollectCalendarDate())
}

private fun currentMyCollectCalendarDate(): MyCollectCalendarDateInfo {
    return getMyCollectCalendarDate(LocalDate.now())
}

private fun getMyCollectCalendarDate(
    dateValue: String,
    addCount: Long = 0,
    unit: MyCollectDateUnit = MyCollectDateUnit.DAY,
): MyCollectCalendarDateInfo {
    // Unparseable text falls back to today instead of failing, so the arrows and loads always get
    // a date.
    val baseDate = parseLocalDate(dateValue) ?: LocalDate.now()
    return getMyCollectCalendarDate(baseDate, addCount, unit)
}

private fun getMyCollectCalendarDate(
    dateValue: LocalDate,
    addCount: Long = 0,
    unit: MyCollectDateUnit = MyCollectDateUnit.DAY,
): MyCollectCalendarDateInfo {
    val targetDate = when (unit) {
        // The DAY unit with 0 just wraps the given date, which is how the loader turns text into
        // calendar info.
        MyCollectDateUnit.DAY -> dateValue.plusDays(addCount)
        MyCollectDateUnit.MONTH -> {
            // plusMonths clamps to the month end, e.g. 2024-01-30 plus one month gives 2024-02-29.
            // A date on the 31st moves by days instead, e.g. 2024-01-31 plus one gives 2024-02-01.
            if (dateValue.dayOfMonth == 31) dateValue.plusDays(addCount) else dateValue.plusMonths(addCount)
        }
    }
    return MyCollectCalendarDateInfo(
        fullDate = targetDate.format(DateTimeFormatter.ISO_LOCAL_DATE),
        year = targetDate.year,
        month = pad2(targetDate.monthValue),
        date = pad2(targetDate.dayOfMonth),
        day = targetDate.dayOfWeek.value % 7,
    )
}

private fun toMonthText(info: MyCollectCalendarDateInfo): String {
    // Returns "" when the year is not positive or the month is blank, e.g. year 2024 and month
    // "03" give "2024-03".
    return if (info.year > 0 && info.month.isNotBlank()) "${info.year}-${info.month}" else ""
}

private fun monthTitle(info: MyCollectCalendarDateInfo): String {
    // A non-positive year leaves only "年" before the slash, e.g. "年 / 03月".
    return "${if (info.year > 0) info.year else ""}年 / ${info.month}月"
}

private fun normalizeMonth(text: String): String {
    // Slashes count as dashes and empty parts are dropped, so "2024//3" still gives year 2024 and
    // month 3.
    val parts = text.replace("/", "-").split("-").filter { it.isNotBlank() }
    // A bare year such as "2024" has too few parts and gives "".
    if (parts.size < 2) return ""
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    // Only year and month are kept and the month is not range-checked: "2024-3-15" gives "2024-03"
    // and "2024-13" gives "2024-13".
    return "$year-${pad2(month)}"
}

private fun toYearMonthText(value: String): String {
    val parts = value.trim().replace("/", "-").split("-").filter { it.isNotBlank() }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    // Unlike normalizeMonth, a missing or non-numeric month defaults to 1.
    val month = parts.getOrNull(1)?.toIntOrNull() ?: 1
    return "$year-${pad2(month)}"
}

private fun parseLocalDate(value: String): LocalDate? {
    val parts = value.trim().replace("/", "-").split("-").filter { it.isNotBlank() }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return null
    // A missing month or day defaults to 1, e.g. "2024-03" gives 2024-03-01.
    val month = parts.getOrNull(1)?.toIntOrNull() ?: 1
    val day = parts.getOrNull(2)?.toIntOrNull() ?: 1
    // Impossible dates such as 2024-02-30 make LocalDate.of throw, which becomes null here and
    // today in the caller.
    return runCatching { LocalDate.of(year, month, day) }.getOrNull()
}

private fun resolvePortrait(value: String): String {
    val text = value.trim()
    // Blank input and the default file name both map to the fixed default image address.
    if (text.isBlank() || text == "46aeda5af72f44ba818423c6cb54799a.png") {
        return "https://www.ledger.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
    }
    // Anything that already contains an http or https scheme is returned unchanged, so resolving
    // twice gives the same result.
    if (text.contains("https://") || text.contains("http://") || text.contains("https://download.ledger.example/img/")) {
        return text
    }
    // A bare file name is prefixed with the image download path.
    return "https://download.ledger.example/img/$text"
}

/**
 * Left-pads to two digits: 3 gives "03" and 12 gives "12".
 */
private fun pad2(value: Int): String = value.toString().padStart(2, '0')

internal fun responseCode(map: Map<String, Any?>): Int {
    // "code" is read first. When it is missing or non-numeric, "status" is used, and 0 when both
    // fail; a boolean code reads as 1 or 0.
    return asInt(map["code"], asInt(map["status"], 0))
}

private fun responseMsg(map: Map<String, Any?>, fallback: String): String {
    // Falls back when "msg" is missing or blank; a numeric msg is shown as its number.
    return firstString(map, "msg").ifBlank { fallback }
}

internal fun unwrapData(value: Any?): Any? {
    // Peels one "data" layer. Callers pass resp["data"], so {"data":{"data":5}} yields 5, while a
    // non-map value or a map without a non-null "data" is returned as given.
    val root = asMap(value)
    return if (root != null && root["data"] != null) root["data"] else value
}

internal fun toRecordRows(value: Any?): List<Map<String, Any?>> {
    // A bare list of rows wins. Otherwise the rows come from a "list" key in an object; anything
    // else gives an empty list.
    val list = asMapList(value)
    if (list.isNotEmpty()) return list
    val root = asMap(value)
    return asMapList(root?.get("list"))
}

private fun firstString(map: Map<String, Any?>, vararg keys: String): String {
    // Returns the first key's value that is non-blank as text; numbers and booleans count as text
    // through toString.
    for (key in keys) {
        val value = asString(map[key])
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun firstLong(map: Map<String, Any?>, vararg keys: String): Long {
    for (key in keys) {
        // Long.MIN_VALUE marks a missing or non-numeric value, so a key holding that exact number
        // is also skipped. With no usable key the result is 0.
        val value = asLong(map[key], Long.MIN_VALUE)
        if (value != Long.MIN_VALUE) return value
    }
    return 0L
}

private fun firstBoolean(map: Map<String, Any?>, vararg keys: String): Boolean {
    for (key in keys) {
        // The first key present decides, even if its value is null or unreadable, in which case
        // the result is false.
        if (map.containsKey(key)) return asBoolean(map[key], false)
    }
    return false
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { "${it.key}" to normalizeJsonValue(it.value) }
        is JSONObject -> value.toMapValue()
        is String -> {
            val text = value.trim()
            // A string is parsed as a JSON object; blank text or a parse error gives null.
            if (text.isEmpty()) null else runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                asMap(value.opt(index))?.let { add(it) }
            }
        }
        is String -> {
            val text = value.trim()
            if (text.isEmpty()) {
                emptyList()
            } else {
                runCatching {
                    // Text starting with "[" is parsed as an array. Any other text is parsed as an
                    // object whose "list" entry supplies the rows, and parse errors give an empty
                    // list.
                    if (text.startsWith("[")) asMapList(JSONArray(text)) else asMapList(JSONObject(text).toMapValue()["list"])
                }.getOrDefault(emptyList())
            }
        }
        else -> emptyList()
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps the keys in the order the JSON iterator returns them.
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(normalizeJsonValue(opt(index)))
        }
    }
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        // JSONObject.NULL becomes a real null, and nested objects and arrays are converted
        // recursively, so callers see only maps, lists and plain values.
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            val text = value.trim()
            text == "true" || text == "1" || text == "开启"
        }
        else -> defaultValue
    }
}

// State setters used by the page's event callbacks.

private fun setStringState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setItemState(state: MutableState<StatisticsListItem>, item: StatisticsListItem) {
    state.value = item
}

private fun setFilterState(state: MutableState<String>, s: String) {
    state.value = s
}
