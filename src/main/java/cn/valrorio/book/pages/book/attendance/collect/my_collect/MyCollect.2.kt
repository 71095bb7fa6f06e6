package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

@Composable
fun BookAttendanceCollectMyCollectMyCollectPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val controller = remember { DatePickerController() }
    val logger = remember { Logger("CollectMyCollect") }
    val scope = rememberCoroutineScope()
    var userId by remember { mutableStateOf(userService.user.userId) }
    // Falls back to a book carrying only the service's bookId when no book is loaded.
    var currentBook by remember { mutableStateOf(bookService.getBook()?.copy() ?: Book(bookId = bookService.bookId)) }
    var nowDate by remember { mutableStateOf(currentMyCollectCalendarDate()) }
    var target by remember { mutableStateOf(MyCollectTargetUser()) }
    var data by remember { mutableStateOf(MyStatisticsData(month = currentMonthText())) }
    var currentSectionType by remember { mutableStateOf("") }
    var selectedMonth by remember { mutableStateOf("") }
    var askoffCount by remember { mutableStateOf(0) }
    var contacts by remember { mutableStateOf<List<MyCollectGroupNode>>(emptyList()) }
    var attendanceSetting by remember { mutableStateOf(MyCollectAttendanceSetting()) }
    var showClockDialog by remember { mutableStateOf(false) }
    var clockType by remember { mutableStateOf("上班") }
    var selectedStatistic by remember { mutableStateOf(StatisticsListItem()) }
    var statusText by remember { mutableStateOf("") }
    // Keeps callbacks current without restarting the LaunchedEffect when the caller passes new
    // lambdas.
    val currentBack = rememberUpdatedState(onBack)
    val currentNavigate = rememberUpdatedState(onNavigate)
    fun syncAppState() {
        userId = userService.user.userId
        currentBook = bookService.getBook()?.copy() ?: Book(bookId = bookService.bookId)
    }
    // Only fills a blank target name. The in-app name is preferred over the contact name, and a
    // userId of 0 or less means no contact was found.
    suspend fun syncTargetNameByContacts() {
        try {
            val contact = contactService.getContact(currentBook.bookId, target.userId)
            val contactName = contact.inApp.ifBlank { contact.contactName }
            if (contact.userId > 0L && contactName.isNotBlank() && target.name.isBlank()) target = target.copy(name = contactName)
        } catch (throwable: Exception) {
            logger.error("getContact:$throwable")
        }
    }
    // Any failure leaves the previous statistics on screen and shows a toast. Because the leave
    // count is fetched after the statistics, a failure there keeps the new data but leaves the old
    // count.
    suspend fun getData(nextDate: String) {
        try {
            val response = myCollectEndpoints.getStatistics(
                userId = userId,
                bookId = currentBook.bookId,
                date = nextDate,
                typeId = "all",
                targetUserId = target.userId,
            ).apiData()
            data = response
            // Values from the route or contacts take precedence. The response only fills a name or
            // portrait that is still blank.
            target = target.copy(
                name = target.name.ifBlank { response.username },
                portrait = target.portrait.ifBlank { resolvePortrait(response.portrait) },
            )
            // Keeps the "yyyy-MM" prefix of a "yyyy-MM-dd" date, so the "-01" day is dropped.
            selectedMonth = nextDate.take(7)
            // An unparsable date keeps the current month instead of resetting it.
            nowDate = myCollectParseClockDate(nextDate) ?: nowDate
            // A count that isn't numeric shows as 0.
            askoffCount = myCollectEndpoints.getAskoffTodayCount().apiData().count.toIntOrNull() ?: 0
        } catch (throwable: Exception) {
            logger.error("getStatistics:$throwable")
            Uni.showToast(throwable.message ?: myCollectRequestErrorText)
        }
    }
    suspend fun getGroups() {
        try {
            contacts = myCollectBuildGroups(
                contactData = myCollectEndpoints.getContact(userId, currentBook.bookId).apiData(),
                currentUserId = userId,
            )
        } catch (throwable: Exception) {
            logger.error("getContact:$throwable")
            Uni.showToast(throwable.message ?: myCollectListErrorText)
        }
    }
    suspend fun getAttendanceSetting() {
        try {
            attendanceSetting = myCollectEndpoints.getBookDetail(userId, currentBook.bookId).apiData().book.attendanceSetting
        } catch (throwable: Exception) {
            logger.error("getBookDetail:$throwable")
            Uni.showToast(throwable.message ?: myCollectRequestErrorText)
        }
    }
    fun pre() {
        scope.launch {
            // January wraps to December of the previous year. Any month at or below 1 takes this
            // branch.
            nowDate = if (nowDate.month <= 1) nowDate.copy(year = nowDate.year - 1, month = 12) else nowDate.copy(month = nowDate.month - 1)
            getData(myCollectGetHeaderDate(nowDate))
        }
    }
    fun next() {
        scope.launch {
            // December wraps to January of the next year.
            nowDate = if (nowDate.month >= 12) nowDate.copy(year = nowDate.year + 1, month = 1) else nowDate.copy(month = nowDate.month + 1)
            getData(myCollectGetHeaderDate(nowDate))
        }
    }
    fun openDatePicker() {
        // The picker returns a month, and the first day is appended to build a full date.
        controller.openMonthPicker(data.month) { month ->
            scope.launch { getData("$month-01") }
        }
    }
    fun openAskoffRecords() {
        currentNavigate.value(
            "book/statistic/askoffRecords",
            mapOf(
                "type" to "sub",
                "userId" to userId,
                "targetUserId" to target.userId,
            ),
        )
    }
    // Reads the target user and month from the route, then loads the settings, groups and statistics.
    LaunchedEffect(params) {
        // Refreshes user and book before any request reads their ids.
        syncAppState()
        val routeTarget = asMap(params["target"]) ?: emptyMap()
        val routeUserId = resolveTargetUserId(routeTarget, params)
        val routeMonth = resolveRouteMonth(params)
        // A missing user id or month closes the page instead of loading empty data.
        if (routeUserId <= 0L || routeMonth.isBlank()) {
            Uni.showToast("参数错误")
            currentBack.value()
            return@LaunchedEffect
        }
        target = MyCollectTargetUser(
            routeUserId,
            resolveTargetName(routeTarget, params),
            resolvePortrait(resolveTargetPortrait(routeTarget, params)),
        )
        val routeType = firstString(params, "type").trim()
        currentSectionType = when {
            // The route's "出勤" names the section type "出勤天数". Any other value is used as given.
            routeType == "出勤" -> "出勤天数"
            else -> routeType
        }
        // Shows the route month in the header before the statistics arrive.
        data = data.copy(month = routeMonth)
        // The order matters. The contact name must be set before getData, or the response username
        // would fill the blank name first. Settings and groups are loaded before statistics
        // because detail navigation passes them on. Each step catches its own errors, so one
        // failure does not stop the rest.
        syncTargetNameByContacts()
        getAttendanceSetting()
        getGroups()
        getData("$routeMonth-01")
    }
    Box(modifier = modifier.customKeyboardPan().fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
            NavBar("统计", true, false, onBack = currentBack.value)
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.Start,
            ) {
                MyCollectMonthSelector(
                    text = monthTitle(nowDate),
                    onPre = ::pre,
                    onNext = ::next,
                    onPickMonth = ::openDatePicker,
                )
                MyCollectTargetHeader(target)
                sections().forEachIndexed { index, section ->
                    MyCollectStatisticSection(
                        section = section,
                        data = sectionData(data, section.type),
                        index = index,
                        size = sections().size,
                        isSelectTypeData = currentSectionType == section.type,
                        approval = sectionApproval(data, section.type),
                        onSectionDown = { currentSectionType = section.type },
                        onStatisticDown = { statisticsData ->
                            scope.launch {
                                currentSectionType = section.type
                                // Editable sections open the status dialog in place. The others
                                // navigate to the section's own route.
                                if (section.editable) {
                                    // A blank item type keeps the last clock type, which starts as
                                    // "上班".
                                    clockType = statisticsData.type.ifBlank { clockType }
                                    selectedStatistic = statisticsData
                                    // Each dialog opens with an empty remark.
                                    statusText = ""
                                    showClockDialog = true
                                } else {
                                    currentNavigate.value(
                                        section.route,
                                        myCollectDetailParams(
                                            statisticsData,
                                            target,
                                            userId,
                                            logger,
                                            currentBook,
                                            contacts,
                                            attendanceSetting,
                                        ),
                                    )
                                }
                            }
                        },
                    )
                    // The leave approval row sits directly under the "请假" section.
                    if (section.type == "请假") {
                        MyCollectAskoffApprovalRow(
                            count = askoffCount,
                            onClick = ::openAskoffRecords,
                        )
                    }
                }
                MyCollectRouteRow(onClick = {
                    currentNavigate.value(
                        "book/attendance/route",
                        mapOf(
                            "targetUserId" to target.userId,
                            "userId" to userId,
                        ),
                    )
                })
                Spacer(Modifier.height(50.dp))
            }
        }
        // Drawn after the column inside the Box so it overlays the page.
        LabelDatePicker(controller)
        if (showClockDialog) {
            MyCollectStatusDialog(clockType, statusText, { statusText = it }, { showClockDialog = false }) {
                scope.launch {
                    try {
                        myCollectEndpoints.updateClockStatus(
                            remark = statusText,
                            targetUserId = target.userId,
                            bookId = currentBook.bookId,
                            item = selectedStatistic,
                            type = clockType,
                        ).apiData()
                        // The dialog closes only on success, so a failed update keeps it open with
                        // the typed remark for a retry.
                        showClockDialog = false
                        // Reloads the month currently shown so the changed status appears.
                        getData(myCollectGetHeaderDate(nowDate))
                    } catch (throwable: Exception) {
                        logger.error("updateClockStatus:$throwable")
                        Uni.showToast(throwable.message ?: myCollectRequestErrorText)
                    }
                }
            }
        }
    }
}
