/*
 * Runs the Compose screen for editing a car bill's alarm: on/off state, reminder time, repeat
 * period, members to notify, remark text and up to three images. The entry composables hand their
 * parameters to BookCarAlarmAlarmPage, which keeps the whole form in remembered MutableState
 * values and passes those states into top-level helpers instead of using a view model. On first
 * launch it resolves bill and book from the route, loads the saved alarm over HTTP, then the
 * book's contacts to sync members; when it comes back from a child page it restores a snapshot
 * from AlarmPageStateCache instead. Edits set showSave, and saveAlarm checks the form before
 * posting in a coroutine. The readers at the bottom turn loose maps, JSONObject values and JSON
 * strings into typed fields with defaults.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.CarSystemHeader
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import cn.valrorio.book.services.getBookContactService
import cn.valrorio.common.services.getSystemService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.common.components.DateTimePickerMode
import cn.valrorio.common.components.DateTimePickerOptions
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.book.services.AlarmRefreshOptions
import cn.valrorio.book.services.getAlarmService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.displayService
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

// Entry composables for the car alarm page. Each one forwards its parameters to the shared alarm page.
// The constants and logger below are used by the rest of the alarm page.
@Composable
fun Alarm(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Leaves modifier at its default, as do the two other entry points below, which pass the same
    // three arguments.
    BookCarAlarmAlarmPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun AlarmPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarAlarmAlarmPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CarAlarmAlarmPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarAlarmAlarmPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Used by currentUserPortrait once both the stored and the runtime user portrait are blank.
 */
private const val DEFAULT_PORTRAIT = "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
private const val ROUTE_PERMISSION = "pages/book/common/permission/permission"
private const val ROUTE_SELECTOR = "pages/book/car/alarm/selector"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image_preview/image_preview"
/**
 * Caps the image list: chooseImages asks for at most the remaining slots, and AlarmImagesRow hides
 * the upload button at this count.
 */
private const val MAX_IMAGE_COUNT = 3
private const val ALARM_MEMBER_EVENT_ID = "car_alarm_member_event"

/**
 * Each value is the period code stored in AlarmData.period and read by timerText and periodText.
 * The list order also gives the picker's row index, so codes 0 to 3 match indices 0 to 3.
 */
private val periodOptions = listOf(
    PeriodOption(label = "单次提醒", value = 0),
    PeriodOption(label = "每年提醒", value = 1),
    PeriodOption(label = "每月提醒", value = 2),
    PeriodOption(label = "每日提醒", value = 3)
)

/**
 * Every edit goes through one of these states, and the helpers get the states themselves rather
 * than their values, so their writes recompose this page directly.
 */
@Composable
fun BookCarAlarmAlarmPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Runs the save request, the post-pick image update and the member-event counter bump.
    val scope = rememberCoroutineScope()
    // The latest onBack and onNavigate are read through State objects, so remembered lambdas and
    // late callbacks never call a stale function.
    val onBackState = rememberUpdatedState(onBack)
    val onNavigateState = rememberUpdatedState(onNavigate)
    val labelPickerController = remember { LabelPickerController() }
    val dateTimeController = remember { DateTimePickerController() }
    // A snapshot is found only after cacheAlarmPageState ran before a child page opened; consume
    // is read once per entry, and a non-null result makes inited and formInitialized start true so
    // the launch effect skips the reload.
    val cachedState = remember { AlarmPageStateCache.consume() }

    // Set before opening a child page; it is handed to navigateToChild and leaveAlarmPage.
    val navigatingToChild = remember { mutableStateOf(false) }
    val inited = remember { mutableStateOf(cachedState != null) }
    val formInitialized = remember { mutableStateOf(cachedState != null) }
    // Counts member-event registrations; registerMemberEvent adds one each time it runs.
    val bookmemberVersion = remember { mutableIntStateOf(0) }
    // Starts as allowed until refreshOverviewAuth sets the real value for the resolved book.
    val canEditOverview = remember { mutableStateOf(cachedState?.overviewBookAuth ?: true) }
    val alarm = remember { mutableStateOf(cachedState?.alarm ?: AlarmData()) }
    val bill = remember { mutableStateOf(cachedState?.bill ?: AlarmBillInfo()) }
    val book = remember { mutableStateOf(cachedState?.book ?: AlarmBookInfo()) }
    val target = remember { mutableStateOf(cachedState?.target) }
    val closed = remember { mutableStateOf(cachedState?.closed ?: false) }
    val showTip = remember { mutableStateOf(false) }
    // Controls whether the save button shows while the alarm is switched off.
    val showSave = remember { mutableStateOf(cachedState?.showSave ?: false) }
    val bookContacts = remember { mutableStateOf(cachedState?.bookContacts ?: listOf<AlarmMember>()) }
    // Id and listener reference of the selector callback that is currently waiting;
    // openMemberSelector receives them as cbId and cbRef.
    val memberSelectKey = remember { mutableStateOf("") }
    val memberSelectTitle = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }

    // Keyed on params, but returns at once when inited is already true, so a restored snapshot or
    // a finished first load is never overwritten.
    LaunchedEffect(params) {
        if (inited.value) return@LaunchedEffect
        // Route arguments may arrive nested under a "data" map; otherwise the map itself is used.
        val arguments = params.unwrapRouteParams()
        val parsedBill = arguments["bill"].toAlarmBillInfo()
        // The top-level billId is used only when the bill object has none; for example bill = {}
        // with billId "42" gives 42.
        val billId = if (parsedBill.billId <= 0) arguments["billId"].asLong() else parsedBill.billId
        val parsedBook = arguments["book"].toAlarmBookInfo()
        val bookId = if (parsedBook.bookId <= 0) arguments["bookId"].asLong() else parsedBook.bookId
        // A bill from a registered bill service wins over the route copy, which is kept only with
        // the id filled in.
        val resolvedBill =
            restoreBillFromService(billId, arguments)
                ?: parsedBill.copy(billId = billId)

        // An explicit book id wins; otherwise the current book from bookService is used, and if
        // there is none the parsed book is kept, possibly with id 0.
        val restoredBook =
            if (bookId > 0) parsedBook.copy(bookId = bookId)
            else bookService.getCurrentBook()
                ?.let { AlarmBookInfo(it.bookId, it.bookRole) }
                ?: parsedBook.copy(bookId = bookId)
        // With no positive id the lookup falls back to bookService.bookId.
        val remoteBook = bookService.getBook(restoredBook.bookId.takeIf { it > 0L } ?: bookService.bookId)
        val resolvedBook =
            if (remoteBook != null) {
                // The remote role replaces the local one only when it is not blank.
                restoredBook.copy(bookRole = remoteBook.bookRole.ifBlank { restoredBook.bookRole })
            } else {
                restoredBook
            }
        bill.value = resolvedBill
        book.value = resolvedBook
        // A target is set only when the route carries a target map; its name and role are trimmed.
        target.value =
            arguments["target"].asMap()?.let { map ->
                AlarmTargetInfo(
                    name = map["name"].asString().trim(),
                    bookRole = map["bookRole"].asString().trim(),
                )
            }
        // Accepts true, 1, "1", "true", "yes" and the Chinese yes word; anything unrecognised
        // leaves the page open for editing.
        closed.value = asBoolean(arguments["closed"], false)
        refreshOverviewAuth(book, canEditOverview)
        // inited is set before the network work starts, so params changing mid-load cannot start a
        // second load.
        inited.value = true
        // The saved alarm loads first, then contacts; pending member picks are applied only after
        // that, so they are not replaced by the loaded data.
        initAlarmData(bill, alarm, bookContacts, loading, book)
        consumePendingMembers(alarm, bookContacts, showSave)
        // Set last so the baseline that rememberHasUnsavedChanges receives follows the loaded
        // form.
        formInitialized.value = true
    }

    // Runs again whenever the book id changes, keeping edit rights matched to the current book.
    LaunchedEffect(book.value.bookId) {
        refreshOverviewAuth(book, canEditOverview)
    }

    // Registered once for the page's lifetime; the returned result removes the listener on
    // dispose.
    DisposableEffect(Unit) {
        registerMemberEvent(scope, alarm, bookContacts, showSave, bookmemberVersion, closed, target, canEditOverview)
    }

    // Drives both the navigation block below and the NavBar's prompt to save on back.
    val hasUnsavedChanges = rememberHasUnsavedChanges(alarm.value, formInitialized.value, params)

    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-alarm"),
        blocked = hasUnsavedChanges,
        reason = "车辆提醒编辑中",
    )

    val pageBgRes = R.color.color_F0F0F0

    // customKeyboardPan is applied to the outer Box, so the whole page, pickers and tip overlay
    // included, shares it.
    Box(modifier = modifier.customKeyboardPan().fillMaxSize().background(colorResource(pageBgRes))) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(pageBgRes))) {
            NavBar(
                title = "设置提醒",
                onBackClick = {
                    onBackState.value()
                },
                rightButton = {
                    permissionItem(onNavigateState, closed, target, canEditOverview, bill, book, alarm, showSave, bookContacts, navigatingToChild)
                },
                confirmUnsavedChanges = hasUnsavedChanges,
                onSaveUnsavedChanges = {
                    saveAlarm(scope, closed, target, canEditOverview, bill, alarm, navigatingToChild, onBackState)
                },
            )

            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .background(colorResource(pageBgRes))
                ,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val currentBill = bill.value
                // The vehicle header appears only when the bill has a car system text.
                if (currentBill.carSystem.isNotBlank()) {
                    CarSystemHeader(
                        text = currentBill.carSystem,
                        closed = closed.value,
                        billType = currentBill.billType,
                        firstLicenceDate = currentBill.firstLicenceDate,
                        departureDate = currentBill.departureDate,
                        carType = currentBill.carType,
                        truckType = currentBill.truckType,
                        seatCount = currentBill.seatCount,
                        price = currentBill.headerPrice,
                    )
                }

                // Flips status directly, without adding a default member as toggleStatus does;
                // with no edit right the tap does nothing.
                AlarmRow(
                    onClick = {
                        if (canEdit(closed, target, canEditOverview)) {
                            alarm.value = alarm.value.copy(status = !alarm.value.status)
                            showSave.value = true
                        }
                    },
                ) {
                    Text(text = "提醒")
                    // onCheckedChange is null, so the row click is the only toggle and the switch
                    // just shows the state.
                    Switch(checked = alarm.value.status, onCheckedChange = null)
                }

                // Detail rows show only while the alarm is on; when it is off, the save button
                // appears once a change was made, so turning the alarm off can still be saved.
                if (alarm.value.status) {
                    AlarmRow(
                        onClick = { openTimerPicker(dateTimeController, closed, target, canEditOverview, alarm, showSave) },
                    ) {
                        AlarmTimerContent(alarm)
                    }

                    // The row's own click does nothing; the title and value inside carry their own
                    // click handlers.
                    AlarmRow(
                        onClick = {},
                    ) {
                        // The tip opens regardless of edit rights; only the period value is guarded.
                        AlarmPeriodContent(labelPickerController, alarm, showTip) {
                            openPeriodPicker(it, closed, target, canEditOverview, alarm, showSave)
                        }
                    }

                    // Opens the selector page; the picked members come back through an event
                    // listener.
                    AlarmRow(
                        onClick = {
                            openMemberSelector(
                                closed, target, canEditOverview, memberSelectKey, memberSelectTitle, alarm,
                                bookContacts, showSave, book, navigatingToChild, bill, onNavigateState,
                            )
                        },
                    ) {
                        AlarmMemberContent(alarm)
                    }

                    // The input height is recomputed from the current text on each recomposition,
                    // so the box grows with its content.
                    run {
                        val text = alarm.value.content
                        val enabled = canEdit(closed, target, canEditOverview)
                        AlarmContentInput(
                            value = text,
                            enabled = enabled,
                            height = alarmRemarksHeight(text),
                            onValueChange = {
                                alarm.value = alarm.value.copy(content = it)
                                showSave.value = true
                            },
                        )
                    }

                    // Previewing leaves this composition, so the form is cached first and restored
                    // by AlarmPageStateCache.consume on return.
                    AlarmImagesRow(
                        imgList = alarm.value.imgList,
                        onPreview = { index ->
                            navigatingToChild.value = true
                            cacheAlarmPageState(alarm, bill, book, target, closed, showSave, canEditOverview, bookContacts)
                            onNavigateState.value(
                                "common.image.preview",
                                mapOf("urls" to alarm.value.imgList, "index" to index),
                            )
                        },
                        onDelete = { index -> deleteImage(closed, target, canEditOverview, alarm, showSave, index) },
                        onChoose = { chooseImages(closed, target, canEditOverview, alarm, showSave, scope) },
                    )

                    // While the alarm is on, the save button is always shown, changed or not.
                    AlarmSaveButton(
                        onClick = {
                            saveAlarm(scope, closed, target, canEditOverview, bill, alarm, navigatingToChild, onBackState)
                        },
                    )
                } else if (showSave.value) {
                    AlarmSaveButton(
                        onClick = {
                            saveAlarm(scope, closed, target, canEditOverview, bill, alarm, navigatingToChild, onBackState)
                        },
                    )
                }
                Spacer(Modifier.height(20.dp))
            }
        }

        // Drawn after the column inside the Box, so the tip covers the whole page.
        if (showTip.value) {
            AlarmTipDialog(
                onClose = {
                    showTip.value = false
                },
            )
        }

        if (loading.value) {

        }

        // 日期组件
        DateTimePicker(dateTimeController)

        LabelPicker(controller = labelPickerController)
    }
}

// 跳转子页面前缓存当前页面状态，返回时由 AlarmPageStateCache.consume() 恢复
private fun cacheAlarmPageState(
    alarm: MutableState<AlarmData>,
    bill: MutableState<AlarmBillInfo>,
    book: MutableState<AlarmBookInfo>,
    target: MutableState<AlarmTargetInfo?>,
    closed: MutableState<Boolean>,
    showSave: MutableState<Boolean>,
    overviewBookAuth: MutableState<Boolean>,
    bookContacts: MutableState<List<AlarmMember>>,
) {
    // Stores the current values themselves; edits made after this call are not in the snapshot.
    AlarmPageStateCache.save(
        AlarmPageSnapshot(
            alarm = alarm.value,
            bill = bill.value,
            book = book.value,
            target = target.value,
            closed = closed.value,
            showSave = showSave.value,
            overviewBookAuth = overviewBookAuth.value,
            bookContacts = bookContacts.value,
        ),
    )
}

// Reports leaving the page, but only when a visit id was recorded; failures are ignored.
internal suspend fun leavePage(leaveIdState: MutableIntState) {
    val leaveId = leaveIdState.intValue
    // Zero means no visit id was recorded, so nothing is reported.
    if (leaveId == 0) return
    // Cleared before the call, so a second call never reports the same visit twice, even if this
    // one fails.
    leaveIdState.intValue = 0
    withContext(Dispatchers.IO) {
        runCatching { getSystemService().leavePage(leaveId) }
    }
}

// Records a page visit once and keeps the returned id for leavePage; 0 on failure.
internal suspend fun visitPage(leaveIdState: MutableIntState) {
    // A stored id means the visit is already recorded; a failure stores 0, so a later call tries
    // again.
    if (leaveIdState.intValue != 0) return
    leaveIdState.intValue = withContext(Dispatchers.IO) {
        runCatching { getSystemService().visitPage(16) }
            .getOrDefault(0)
    }
}

/**
 * Replaces the contact list with the book's registered users and then reconciles the alarm's
 * members against it.
 */
private suspend fun loadBookContactsAndSyncMembers(
    bookInfoState: MutableState<AlarmBookInfo>,
    dataState: MutableState<AlarmData>,
    membersState: MutableState<List<AlarmMember>>,
) {
    val bookInfo = bookInfoState.value
    // Without a book there is nothing to fetch; only a default member is ensured.
    if (bookInfo.bookId <= 0L) {
        dataState.value = ensureDefaultMember(dataState, membersState, dataState.value)
        return
    }

    // A failed fetch counts as an empty contact list, so the member list is still replaced.
    val contacts = withContext(Dispatchers.IO) {
        runCatching { getBookContactService().getContacts(bookInfoState.value.bookId) }
            .getOrElse { emptyList() }
    }

    // Only contacts linked to a registered user become alarm members.
    val userContacts = contacts.mapNotNull { contact ->
        if (contact.userId <= 0L) null else {
            // A blank contact name falls back to the nickname.
            val displayName = contact.name.ifBlank { contact.nickname }
            AlarmMember(
                displayName,
                contact.userId,
                contact.portrait,
                contact.phone,
            )
        }
    }

    // The list is written before syncing, because syncMembersWithContacts reads it through
    // membersState.
    membersState.value = userContacts
    dataState.value = syncMembersWithContacts(dataState, membersState, dataState.value)
}

/**
 * Shared by the other alarm files in this package as well as by the load failure here.
 */
internal val logger = Logger("BookCarAlarm")

private suspend fun initAlarmData(
  billInfo: MutableState<AlarmBillInfo>, alarmData: MutableState<AlarmData>,
  members: MutableState<List<AlarmMember>>, loading: MutableState<Boolean>,
  bookInfo: MutableState<AlarmBookInfo>,
) {
  // An unsaved bill has no stored alarm, so the form keeps its current data plus a default member,
  // and no contacts are fetched.
  if (billInfo.value.billId <= 0L) {
    alarmData.value = ensureDefaultMember(alarmData, members, alarmData.value)
    return
  }
  // The in-page flag and the platform loading dialog are both raised around the request.
  loading.value = true
  Uni.showLoading("加载中...")
  val data = withContext(Dispatchers.IO) {
    runCatching {
      // Only response code 200 yields data; any other code gives null, and so does an exception,
      // which is logged.
      val resp = httpManager.post("bill/get/alarm", mapOf("billId" to billInfo.value.billId)) as Map<String, Any?>
      if (resp.responseCode() == 200) resp["data"].toAlarmData() else null
    }.onFailure { logger.error("[BookCarAlarm] init alarm failed", it.message ?: "") }.getOrNull()
  }
  // Loading is cleared before the result is applied, on success and on failure alike.
  Uni.hideLoading()
  loading.value = false
  // With no data the existing form (cached or default) stays as it is.
  data?.let { alarmData.value = it }
  // Contacts load after the alarm, so member syncing sees the loaded members.
  loadBookContactsAndSyncMembers(bookInfo, alarmData, members)
}

private fun openPermissionPage(
  processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo?>, page: MutableState<Boolean>,
  bookInfo: MutableState<AlarmBookInfo>, dirty: MutableState<Boolean>, alarmData: MutableState<AlarmData>,
  billInfo: MutableState<AlarmBillInfo>, loading: MutableState<Boolean>, members: MutableState<List<AlarmMember>>,
  navigate: State<(String, Map<String, Any?>) -> Unit>,
) {
  // checkOverviewAuth is handed the closed, target and edit-rights states; when it refuses,
  // nothing opens.
  if (!checkOverviewAuth(processing, auth, page)) return
  val role = effectiveBookRole(auth, bookInfo)
  // Only the administrator role opens the permission page; the partner role gets a no-permission
  // toast, and any other role gets the staff toast.
  when (role) {
    "管理员" -> navigateToChild(dirty, page, alarmData, billInfo, bookInfo, auth, processing, loading, members, navigate, "pages/book/common/permission/permission", mapOf("type" to "设置提醒"))
    "合伙人" -> Uni.showToast("您暂无权限设置")
    else -> Uni.showToast("员工无法设置")
  }
}

private fun openPeriodPicker(
  controller: LabelPickerController, processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo?>,
  page: MutableState<Boolean>, alarmData: MutableState<AlarmData>, dirty: MutableState<Boolean>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  // Picks the row of the current period; an unknown code gives -1, which is raised to row 0.
  val currentIndex = periodOptions.indexOfFirst { it.value == alarmData.value.period }.coerceAtLeast(0)
  // Each item's value is the period code as text; on confirm the first value is parsed back, and a
  // non-numeric value becomes 0, the single reminder.
  controller.open(LabelPickerOptions(data = periodOptions.map { PickerItem(it.label, it.value.toString()) }, value = listOf(currentIndex), onConfirm = { result ->
    val period = result.value.firstOrNull()?.toIntOrNull() ?: 0
    alarmData.value = alarmData.value.copy(period = period)
    dirty.value = true
  }))
}

private fun openTimerPicker(
  controller: DateTimePickerController, processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo?>,
  page: MutableState<Boolean>, alarmData: MutableState<AlarmData>, dirty: MutableState<Boolean>,
) {
  // Closed pages, and pages without edit rights, never open the picker.
  if (!checkOverviewAuth(processing, auth, page)) return
  // Now is the start value when no timer is set; the range is the picker's default, so future
  // times can be chosen.
  val now = currentDateMinute()
  controller.open(DateTimePickerOptions(
    mode = DateTimePickerMode.YMDW_HM,
    value = alarmData.value.timer.ifBlank { now },
    format = "yyyy-MM-dd HH:mm",
    onConfirm = { result ->
      val resolved = resolveAlarmTimer(result)
      if (resolved.isBlank()) Uni.showFailToast("时间选择无效，请重试")
      else {
        alarmData.value = alarmData.value.copy(timer = resolved)
        dirty.value = true
      }
    },
  ))
}

private fun openMemberSelector(
  processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo?>, page: MutableState<Boolean>,
  cbId: MutableState<String>, cbRef: MutableState<String>, alarmData: MutableState<AlarmData>,
  members: MutableState<List<AlarmMember>>, loading: MutableState<Boolean>,
  bookInfo: MutableState<AlarmBookInfo>, dirty: MutableState<Boolean>,
  billInfo: MutableState<AlarmBillInfo>, navigate: State<(String, Map<String, Any?>) -> Unit>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  // Any listener from an earlier selector visit is removed first, so only one callback waits at a
  // time.
  clearMemberCallback(cbId, cbRef)
  // The timestamp makes each selector visit's event name unique, so a late reply to an old visit
  // cannot reach this listener.
  val id = "car_alarm_member_cb_${System.currentTimeMillis()}"
  // The listener unregisters itself after the first callback.
  var ref = ""
  // ref is a var captured by the lambda; it is assigned after EventUtil.on returns, and the
  // callback reads it later when it fires.
  ref = EventUtil.on(id) { data ->
    handleMembers(alarmData, members, loading, data)
    if (ref.isNotBlank()) EventUtil.off(id, ref)
    // Clears the stored callback only if it still belongs to this visit, so a newer selector's id
    // is not wiped.
    if (cbId.value == id) { cbId.value = ""; cbRef.value = "" }
  }
  cbId.value = id; cbRef.value = ref
  // The selector gets the current members as maps, plus the book id, to preselect and load from.
  navigateToChild(dirty, page, alarmData, billInfo, bookInfo, auth, processing, loading, members, navigate, "pages/book/car/alarm/selector", mapOf(
    "callbackId" to id,
    "list" to alarmData.value.members.map { it.toMap() },
    "bookId" to bookInfo.value.bookId,
  ))
}

private fun toggleStatus(
  processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo?>, page: MutableState<Boolean>,
  alarmData: MutableState<AlarmData>, members: MutableState<List<AlarmMember>>, dirty: MutableState<Boolean>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  // The flipped data goes through ensureDefaultMember before being stored.
  val nextData = alarmData.value.let { it.copy(status = !it.status) }
  alarmData.value = ensureDefaultMember(alarmData, members, nextData)
  dirty.value = true
}

private fun clearImagesConfirm(
  alarmData: MutableState<AlarmData>, dirty: MutableState<Boolean>,
) {
  // Confirming empties the whole image list; cancelling leaves it as it is.
  Uni.showModal("已经有3张图片了,清空现有图片吗？", showCancel = true, cancelText = "取消", confirmText = "清空", success = { result ->
    if (result.confirm) {
      alarmData.value = alarmData.value.copy(imgList = emptyList())
      dirty.value = true
    }
  })
}

// 选择图片，最多 3 张；已满时改为询问是否清空。
private fun chooseImages(
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo?>,
    authChecked: MutableState<Boolean>,
    alarmData: MutableState<AlarmData>,
    imageChanged: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    if (!checkOverviewAuth(navigating, targetInfo, authChecked)) {
        return
    }
    // For example, one image leaves two slots; at three or more the user is asked to clear all
    // images instead.
    val remain = MAX_IMAGE_COUNT - alarmData.value.imgList.size
    if (remain <= 0) {
        clearImagesConfirm(alarmData, imageChanged)
        return
    }
    Uni.chooseImage(remain) { uris ->
        if (uris.isEmpty()) {
            // An empty pick leaves the list and the changed flag untouched.
            return@chooseImage
        }
        scope.launch {
            // take(remain) caps the result even if the picker returns more than it was asked for.
            val added = uris.take(remain)
            alarmData.value = alarmData.value.copy(imgList = alarmData.value.imgList + added)
            imageChanged.value = true
        }
    }
}

// 打开图片预览页，预览页内不允许删除。
private fun previewImage(
    alarmData: MutableState<AlarmData>,
    navigating: MutableState<Boolean>,
    authChecked: MutableState<Boolean>,
    billInfo: MutableState<AlarmBillInfo>,
    bookInfo: MutableState<AlarmBookInfo>,
    targetInfo: MutableState<AlarmTargetInfo?>,
    saving: MutableState<Boolean>,
    imageChanged: MutableState<Boolean>,
    members: MutableState<List<AlarmMember>>,
    latestNavigate: State<(String, Map<String, Any?>) -> Unit>,
    index: Int,
) {
    // Out-of-range indices are ignored; the keyboard is hidden before the preview opens.
    if (index >= 0 && index < alarmData.value.imgList.size) {
        Uni.hideKeyboard()
        navigateToChild(
            navigating, authChecked, alarmData, billInfo, bookInfo, targetInfo,
            saving, imageChanged, members, latestNavigate,
            "pages/common/image_preview/image_preview",
            mapOf(
                "data" to mapOf(
                    "urls" to alarmData.value.imgList,
                    "index" to index,
                    "callbackId" to "",
                    "delAuth" to false,
                    "showDelete" to false,
                )
            )
        )
    }
}

// 确认后删除指定下标的图片。
private fun deleteImage(
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo?>,
    authChecked: MutableState<Boolean>,
    alarmData: MutableState<AlarmData>,
    imageChanged: MutableState<Boolean>,
    index: Int,
) {
    if (!checkOverviewAuth(navigating, targetInfo, authChecked)) {
        return
    }
    // Out-of-range indices are ignored without a dialog.
    if (index >= 0 && index < alarmData.value.imgList.size) {
        Uni.showModal(
            content = "确定删除这张照片吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "删除",
        ) { result: UniShowModalResult ->
            if (!result.confirm) {
                return@showModal
            }
            // Drops exactly the tapped position; for example [a, b, c] with index 1 becomes [a,
            // c].
            alarmData.value = alarmData.value.copy(
                imgList = alarmData.value.imgList.filterIndexed { i, _ -> i != index }
            )
            imageChanged.value = true
        }
    }
}

// 校验后保存提醒，成功后刷新本地提醒并返回上一页。
private fun saveAlarm(
    scope: CoroutineScope,
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo?>,
    authChecked: MutableState<Boolean>,
    billInfo: MutableState<AlarmBillInfo>,
    alarmData: MutableState<AlarmData>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    // The checks run in this order and stop at the first failure: rights, logged-in user, saved
    // bill, timer, then members.
    if (!checkOverviewAuth(navigating, targetInfo, authChecked)) {
        return
    }
    val userId = currentUserId()
    if (userId <= 0L) {
        Uni.showFailToast("用户信息异常，请重新登录后重试")
        return
    }
    if (billInfo.value.billId <= 0L) {
        Uni.showFailToast("账单未保存，请先保存车辆信息")
        return
    }
    if (alarmData.value.timer.isBlank()) {
        Uni.showToast("请设置提醒时间")
        return
    }
    if (alarmData.value.members.isEmpty()) {
        Uni.showToast("请选择提醒成员")
        return
    }
    // Only positive, distinct ids are sent; for example members with ids 5, 5 and 0 send [5].
    val memberIds = alarmData.value.members
        .mapNotNull { member -> member.userId.takeIf { it > 0L } }
        .distinct()
    if (memberIds.isEmpty()) {
        Uni.showToast("请选择提醒成员")
        return
    }
    scope.launch {
        Uni.showLoading("请稍后")
        val result = withContext(Dispatchers.IO) {
            // saveAlarmResult runs on the IO dispatcher and its result is read back here.
            saveAlarmResult(userId, memberIds, billInfo, alarmData)
        }
        Uni.hideLoading()
        // A null result shows the network message; a non-200 response shows the server's message,
        // or the save-failed text when it has none.
        if (result == null || result.responseCode() != 200) {
            Uni.showFailToast(result?.responseMsg("保存失败") ?: "网络异常，请稍后再试")
        } else {
            // Asks the alarm service to reload its alarms with a 1300 ms delay.
            getAlarmService().initAlarmAsync(AlarmRefreshOptions(true), 1300L)
            Uni.showSuccessToast("设置成功")
            // Leaves the page one second after the success toast is shown.
            delay(1000L)
            leaveAlarmPage(navigatingToChild, latestOnBack)
        }
    }
}

// 成员事件监听，设置并更新成员时同步刷新列表。
private fun DisposableEffectScope.registerMemberEvent(
    scope: CoroutineScope,
    alarmData: MutableState<AlarmData>,
    members: MutableState<List<AlarmMember>>,
    membersChanged: MutableState<Boolean>,
    memberCount: MutableIntState,
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo?>,
    authChecked: MutableState<Boolean>,
): DisposableEffectResult {
    // Any member update posted on this event name goes to handleMembers, with showSave passed as
    // the changed flag.
    val handlerId = EventUtil.on("car_alarm_member_event") { data ->
        handleMembers(alarmData, members, membersChanged, data)
    }
    // Members posted before the listener existed are applied right away.
    consumePendingMembers(alarmData, members, membersChanged)
    scope.launch {
        memberCount.intValue += 1
    }
    // Removes only this listener, by its handler id.
    return onDispose {
        EventUtil.off("car_alarm_member_event", handlerId)
    }
}

// 右上角“设置权限”入口。
@Composable
private fun permissionItem(
    latestNavigate: State<(String, Map<String, Any?>) -> Unit>,
    navigating: MutableState<Boolean>,
    targetInfo: MutableState<AlarmTargetInfo?>,
    authChecked: MutableState<Boolean>,
    billInfo: MutableState<AlarmBillInfo>,
    bookInfo: MutableState<AlarmBookInfo>,
    alarmData: MutableState<AlarmData>,
    imageChanged: MutableState<Boolean>,
    members: MutableState<List<AlarmMember>>,
    navigatingToChild: MutableState<Boolean>,
) {
    // Remembered against the State object, so the click lambda stays the same while still calling
    // the newest navigate function.
    val onClick = remember(latestNavigate) {
        {
            openPermissionPage(
                navigating, targetInfo, authChecked, bookInfo, navigatingToChild,
                alarmData, billInfo, imageChanged, members, latestNavigate
            )
        }
    }
    Text(
        text = "设置权限",
        modifier = Modifier
            .padding(end = 12.dp)
            .clickable(onClick = onClick),
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

// 开启提醒状态行内容。
@Composable
private fun statusRow(alarmData: MutableState<AlarmData>) {
    Text(
        text = "开启提醒",
        color = colorResource(R.color.color_454545),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
    Image(
        painter = painterResource(if (alarmData.value.status) R.drawable.toggle2 else R.drawable.toggle1),
        contentDescription = null,
        modifier = Modifier.width(38.dp).height(23.dp)
    )
}

@Composable
private fun AlarmTimerContent(alarmState: MutableState<AlarmData>) {
    Text(
        text = "设置提醒时间",
        color = colorResource(R.color.color_454545),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Blank means no timer is set yet, which shows the grey placeholder in normal weight.
        val timer = alarmState.value.timerText()
        // 未设置时间时显示占位提示
        Text(
            text = timer.ifBlank { "请选择" },
            modifier = Modifier.widthIn(max = 210.dp),
            color = colorResource(if (timer.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (timer.isBlank()) FontWeight.Normal else FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            "\ueab5",
            13f,
            colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}

@Composable
private fun AlarmPeriodContent(
    controller: LabelPickerController,
    alarmState: MutableState<AlarmData>,
    tipsOpen: MutableState<Boolean>,
    openPeriodPicker: (LabelPickerController) -> Unit
) {
    // 点击标题打开提醒周期说明
    Row(
        modifier = Modifier.clickable(onClick = remember { { tipsOpen.value = true } }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "提醒周期",
            color = colorResource(R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        Image(
            painterResource(R.drawable.tip_btn),
            null,
            Modifier
                .padding(start = 7.dp)
                .size(18.dp)
        )
    }
    Row(
        modifier = Modifier.clickable(onClick = remember(controller) { { openPeriodPicker(controller) } }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = alarmState.value.periodText(),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Icon(
            "\ueab5",
            13f,
            colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}

@Composable
private fun AlarmMemberContent(alarmState: MutableState<AlarmData>) {
    Text(
        text = "选择提醒成员",
        color = colorResource(R.color.color_454545),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
    AlarmMemberSummary(alarmState.value.members)
}

private fun onAlarmRemarkChange(alarmState: MutableState<AlarmData>, changedState: MutableState<Boolean>, text: String) {
    // 备注最多保留 300 个字符
    alarmState.value = alarmState.value.copy(content = text.take(300))
    changedState.value = true
}

@Composable
private fun AlarmRow(onClick: () -> Unit, content: @Composable () -> Unit) {
    // The outer row is full width and clickable; the inner row is inset 15 dp, so each row's
    // divider stops short of the screen edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp)
                .drawBottomDivider(colorResource(R.color.color_F0F0F0))
                .padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            content.invoke()
        }
    }
}

@Composable
private fun AlarmMemberSummary(list: List<AlarmMember>) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the first member is drawn; the rest are counted in the suffix.
        val member = list.firstOrNull()
        // A first member without a positive id shows the 0-person text, whatever the list size.
        if (member != null && member.userId > 0) {
            AsyncImage(
                // Fall back to a default avatar when the member has no portrait
                model = member.portrait.ifBlank {
                    "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
                },
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .border(0.5.dp, colorResource(R.color.color_F0F0F0), CircleShape),
                contentScale = ContentScale.Crop
            )
            Text(
                text = member.name,
                modifier = Modifier
                    .padding(start = 7.5.dp, end = if (list.size < 2) 0.dp else 10.dp)
                    .widthIn(max = 100.dp),
                color = colorResource(R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The count includes the first member; three members show the first name followed by
            // the 3-person suffix.
            if (list.size >= 2)
                Text(
                    text = "等${list.size}人",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
        } else {
            Text(
                text = "0人",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
        }
        Icon("\ueac3", 13f, colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 10.dp))
    }
}

@Composable
private fun AlarmContentInput(value: String, enabled: Boolean, height: Dp, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 0.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Scaled by the display service, as every text on this page is.
        val fontSize = getDisplayService().getFontSize(13f).sp
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(colorResource(id = R.color.color_F0F0F0), RoundedCornerShape(3.dp))
                .padding(vertical = 7.5.dp, horizontal = 7.5.dp),
            keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = fontSize,
                lineHeight = 19.sp,
            ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Placeholder shown while nothing has been typed
                    if (value.isBlank()) {
                        Text(
                            text = "输入提醒事项",
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

@Composable
private fun AlarmImagesRow(
    imgList: List<String>,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 15.dp)
            .horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each item gets its list index, which preview and delete use to find the image.
        imgList.forEachIndexed { i, s ->
            AlarmImageItem(s, i, onPreview, onDelete)
        }
        // At most three images; the upload button disappears once the limit is reached
        if (imgList.size < MAX_IMAGE_COUNT) {
            Image(
                painter = painterResource(id = R.drawable.upload_img),
                contentDescription = null,
                modifier = Modifier
                    .padding(6.dp)
                    .size(60.dp)
                    .clickable(onClick = onChoose),
            )
        }
    }
}

@Composable
private fun AlarmImageItem(url: String, index: Int, onPreview: (Int) -> Unit, onDelete: (Int) -> Unit) {

        Box(modifier = Modifier
                .padding(6.dp)
                .size(60.dp)
        ) {

                // Tapping the thumbnail previews the image; the red badge in the top-end corner
                // deletes it.
                AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier
                                .fillMaxSize()
                                .clickable { onPreview(index) },
                        contentScale = ContentScale.Fit
                )

                Image(
                        painter = painterResource(R.drawable.delete_red),
                        contentDescription = null,
                        modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(15.dp)
                                .clickable { onDelete(index) }
                )
        }
}

@Composable
private fun AlarmSaveButton(onClick: () -> Unit) {

        Row(
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 50.dp, bottom = 20.dp)
                        .navigationBarsPadding(),
                horizontalArrangement = Arrangement.Center
        ) {

                // The corner radius of 21 dp is half the 42 dp height, which gives fully rounded
                // ends.
                Row(
                        modifier = Modifier
                                .fillMaxWidth(0.92f)
                                .height(42.dp)
                                .clip(RoundedCornerShape(21.dp))
                                .background(colorResource(R.color.color_C40000))
                                .clickable { onClick() },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                        Text(
                                text = "保存",
                                fontSize = getDisplayService().getFontSize(16f).sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                        )
                }

        }

}

/**
 * 车辆养护 - 提醒 / 新增提醒
 */
object AlarmAddArgs {
    const val KEY_VEHICLE_INFO_ID = "vehicle_info_id"
    const val CAR_VENDOR_KEY = "car_vendor_key"
    const val KEY_ALARM_DISPLAY = "alarm_display"
    const val KEY_ALARM_MAINTAIN_ID = "alarm_maintain_id"
}

private val AlarmWeekdays = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

@Composable
private fun AlarmTipDialog(onClose: () -> Unit) {
    // The 30 percent black scrim has no click handler, so only the confirm row closes the dialog.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(0.92f).padding(bottom = 50.dp)
                .clip(RoundedCornerShape(10.dp)).background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "提醒周期说明",
                modifier = Modifier.fillMaxWidth().padding(vertical = 15.dp),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(17f).sp,
                textAlign = TextAlign.Center
            )
            // One paragraph per period option, in the same order as periodOptions.
            AlarmTipParagraph("单次提醒：", "仅提醒一次，提醒时间到了之后将不再提醒;")
            AlarmTipParagraph("每年提醒：", "每年循环提醒一次（如设置2月29日，如当年没有2月29日的，则会在28日提醒，即当月最后一天提醒）;")
            AlarmTipParagraph("每月提醒：", "每月循环提醒一次（如设置31日，且当月没有31日的，会在30日提醒，即当月最后一天提醒）;")
            AlarmTipParagraph("每日提醒：", "每天循环提醒一次。")
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_F0F0F0))
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp).clickable(onClick = onClose),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "确定",
                    color = colorResource(R.color.color_272727),
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun AlarmTipParagraph(title: String, content: String) {
    Text(
        title,
        modifier = Modifier.fillMaxWidth(0.813f),
        color = colorResource(R.color.color_C40000),
        fontSize = displayService.getFontSize(13f).sp
    )
    Text(
        content,
        modifier = Modifier.fillMaxWidth(0.813f).padding(top = 3.dp, bottom = 15.dp),
        color = colorResource(R.color.color_454545),
        fontSize = displayService.getFontSize(13f).sp,
        lineHeight = 20.sp
    )
}

// Tries every bill id found in the route and returns the first bill a service is registered for.
private fun restoreBillFromService(billId: Long, route: Map<String, Any?>): AlarmBillInfo? {
    // Candidates in priority order: the resolved id, the route's billId, routeBillId and
    // bindServiceId, then the ids inside the bill map.
    val candidates = buildList {
        if (billId > 0L) add(billId)
        route["billId"].asLong().takeIf { it > 0L }?.let { add(it) }
        route["routeBillId"].asLong().takeIf { it > 0L }?.let { add(it) }
        route["bindServiceId"].asLong().takeIf { it > 0L }?.let { add(it) }
        route["bill"].asMap()?.get("billId").asLong().takeIf { it > 0L }?.let { add(it) }
        route["bill"].asMap()?.get("routeBillId").asLong().takeIf { it > 0L }?.let { add(it) }
    }
    // distinct keeps the first position of each id; for example candidates [7, 7, 9] are tried as
    // [7, 9].
    for (id in candidates.distinct()) {
        val service = serviceRegistry.getBillService(id) ?: continue
        val info = service.bill.toAlarmBillInfo()
        // Returns at the first registered service; if its bill has no id, the id that found it is
        // used.
        return if (info.billId > 0L) info else info.copy(billId = id)
    }
    return null
}

// Height of the remarks box: CJK characters count as one unit, others as half, 26 units per line.
private fun alarmRemarksHeight(content: String): Dp {
    // For example, 60 CJK characters give 60 units, and ceil(60 / 26) is 3 lines; an empty line
    // still counts as one.
    val lines = content.split("\n").sumOf { line ->
        var unitLength = 0f
        line.forEach { char ->
            unitLength += if (char in '\u4e00'..'\u9fa5') 1f else 0.5f
        }
        // "abc" is 1.5 units, so it takes 1 line.
        if (unitLength == 0f) 1 else ceil(unitLength / 26f).toInt()
    }
    // One line gives 26 + 0 + 50 = 76, raised to 100 and halved to 50 dp; three lines give 78 + 10
    // + 50 = 138, or 69 dp.
    return Dp(max(lines * 26 + (lines - 1) * 5 + 50, 100) / 2f)
}

private fun currentDateMinute(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())

/**
 * For example 5 becomes "05", and 12 stays "12".
 */
private fun pad2(value: Int): String = value.toString().padStart(2, '0')

private fun resolveAlarmTimer(result: PickerResult): String {
    val value = result.value
    // Column values are tried first: year, month, day, hour and minute, each in range; day only
    // has to be 1 to 31, whatever the month.
    if (value.size >= 5) {
        val year = value[0].toIntOrNull() ?: 0
        val month = value[1].toIntOrNull() ?: 0
        val day = value[2].toIntOrNull() ?: 0
        val hour = value[3].toIntOrNull() ?: 0
        val minute = value[4].toIntOrNull() ?: 0
        if (year > 0 && month in 1..12 && day in 1..31 && hour in 0..23 && minute in 0..59) {
            // For example a year Y with values 3, 9, 8 and 5 gives "Y-03-09 08:05".
            return "${year}-${pad2(month)}-${pad2(day)} ${pad2(hour)}:${pad2(minute)}"
        }
    }
    // When the columns fail, the label is normalised: slashes become dashes, T becomes a space,
    // and runs of spaces collapse to one.
    val label = result.label.trim().replace("/", "-").replace("T", " ").replace("\\s+".toRegex(), " ")
    // A blank label returns "", which the timer picker treats as an invalid pick.
    if (label.isBlank()) return ""
    // Matches an all-dash form with an optional seconds part; seconds are dropped and the other
    // parts are padded.
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})-(\\d{1,2})-(\\d{1,2})(?:-(\\d{1,2}))?$").matchEntire(label)?.let { match ->
        val year = match.groupValues[1]
        val month = pad2(match.groupValues[2].toIntOrNull() ?: 0)
        val day = pad2(match.groupValues[3].toIntOrNull() ?: 0)
        val hour = pad2(match.groupValues[4].toIntOrNull() ?: 0)
        val minute = pad2(match.groupValues[5].toIntOrNull() ?: 0)
        return "$year-$month-$day $hour:$minute"
    }
    // Matches the date-and-time form with a colon, optional seconds included, and pads it the same
    // way.
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?$").matchEntire(label)?.let { match ->
        val year = match.groupValues[1]
        val month = pad2(match.groupValues[2].toIntOrNull() ?: 0)
        val day = pad2(match.groupValues[3].toIntOrNull() ?: 0)
        val hour = pad2(match.groupValues[4].toIntOrNull() ?: 0)
        val minute = pad2(match.groupValues[5].toIntOrNull() ?: 0)
        return "$year-$month-$day $hour:$minute"
    }
    // Any other label is returned normalised but unchanged.
    return label
}

internal fun currentUserId(): Long =
    userService.runtimeUserId.takeIf { it > 0L } ?: userService.user.userId

internal fun currentUserName(): String =
    userService.user.nickname.ifBlank { userService.getRuntimeUserInfo()?.nickname ?: "" }

internal fun currentUserPortrait(): String =
    userService.user.portraitUrl.ifBlank { userService.getRuntimeUserInfo()?.portraitUrl ?: "" }
        .ifBlank { DEFAULT_PORTRAIT }

private fun AlarmData.timerText(): String {
    val source = timer.trim()
    // Single reminders and blank timers show the stored text as is.
    if (source.isBlank() || period == 0) return source
    val parts = source.split(" ")
    if (parts.size < 2) return source
    val date = parts[0].split("-")
    if (date.size < 3) return source
    return when (period) {
        // For period 1, "Y-03-09 08:05" shows as the yearly prefix with 03月09日 08:05; period 2
        // keeps the day and time, period 3 only the time.
        1 -> "每年 ${date[1]}月${date[2]}日 ${parts[1]}"
        2 -> "每月 ${date[2]}日 ${parts[1]}"
        3 -> "每日 ${parts[1]}"
        else -> source
    }
}

private fun AlarmData.periodText(): String =
    periodOptions.firstOrNull { it.value == period }?.label ?: "单次提醒"

/**
 * Produces the keys parseMembers reads back, so the selector can return the same shape.
 */
private fun AlarmMember.toMap(): Map<String, Any?> = mapOf(
    "name" to name,
    "userId" to userId,
    "portrait" to portrait,
    "phone" to phone
)

private fun BillDetail.toAlarmBillInfo(): AlarmBillInfo = AlarmBillInfo(
    billId = billId,
    billType = billType,
    firstLicenceDate = firstLicenceDate,
    departureDate = departureDate,
    carType = carType,
    truckType = truckType,
    carSystem = carSystem,
    seatCount = zuoweishu,
    headerPrice = externalBiddingPrice
)

private fun Any?.toAlarmBillInfo(): AlarmBillInfo {
    // Any value that is not a map or a JSON object string gives a bill where every field has its
    // default.
    val map = asMap() ?: emptyMap()
    return AlarmBillInfo(
        billId = map["billId"].asLong(),
        billType = map["billType"].asString(),
        firstLicenceDate = map["firstLicenceDate"].asString(),
        departureDate = map["departureDate"].asString(),
        carType = map["carType"].asString(),
        truckType = map["truckType"].asString(),
        carSystem = map["carSystem"].asString(),
        seatCount = map["zuoweishu"].asString(map["zuowei"].asString()),
        headerPrice = listOf("carPrice", "zhidaojia", "price", "externalBiddingPrice", "hallPrice").firstNotNullOfOrNull { key ->
            map[key].asString().takeIf { it.isNotBlank() }
        } ?: ""
    )
}

private fun Any?.toAlarmBookInfo(): AlarmBookInfo {
    val map = asMap() ?: emptyMap()
    return AlarmBookInfo(
        bookId = map["bookId"].asLong(),
        bookRole = map["bookRole"].asString()
    )
}

private fun Any?.toAlarmData(): AlarmData {
    val map = asMap() ?: emptyMap()
    return AlarmData(
        id = map["id"].asLong(),
        status = map["status"].asBoolean(false),
        billId = map["billId"].asLong(),
        timer = map["timer"].asString().trim(),
        period = map["period"].asInt(),
        members = parseMembers(map["members"]),
        content = map["content"].asString(),
        imgList = map["imgList"].asStringList().filterNotNull().filter { it.isNotBlank() }
    )
}

// A member is either a map with user fields or a bare user id; entries without a positive id are skipped.
internal fun parseMembers(value: Any?): List<AlarmMember> = value.asList().mapNotNull { rawMember ->
    val member = rawMember.asMap()
    // A map entry reads userId; a bare number or numeric string is itself the id; a map without
    // userId gets 0 and is skipped.
    val userId = member?.get("userId").asLong(rawMember.asLong())
    if (userId > 0L) {
        AlarmMember(
            name = member?.get("name").asString(),
            userId = userId,
            portrait = member?.get("portrait").asString(member?.get("portraitUrl").asString()),
            phone = member?.get("phone").asString()
        )
    } else {
        null
    }
}

private fun Map<String, Any?>.unwrapRouteParams(): Map<String, Any?> =
    this["data"].asMap() ?: this

private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt())

private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }

/**
 * A string is parsed as a JSON array; a parse failure or any other type gives an empty list.
 */
private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> this.toList()
    is String -> runCatching { JSONArray(this).toList() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * A string is parsed as a JSON object; a parse failure gives null, as do types other than map and
 * JSON object.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as? Map<String, Any?>
    is JSONObject -> this.toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

private fun Modifier.drawBottomDivider(color: Color): Modifier = drawBehind {
    // The 0.5 dp line is centred half a stroke above the bottom, so it lies fully inside the
    // bounds.
    val strokeWidth = Dp(0.5f).toPx()
    drawLine(
        color = color,
        start = Offset(0f, size.height - strokeWidth / 2f),
        end = Offset(size.width, size.height - strokeWidth / 2f),
        strokeWidth = strokeWidth
    )
}

/**
 * JSON-like 数据安全转换工具。
 */
// The same readers in receiver form, as most of the page calls them.
@JvmName("asStringOf") private fun Any?.asString(default: String = ""): String = asString(this, default) ?: default
@JvmName("asLongOf") private fun Any?.asLong(default: Long = 0L): Long = asLong(this, default)
@JvmName("asIntOf") private fun Any?.asInt(default: Int = 0): Int = asInt(this, default)
@JvmName("asBooleanOf") private fun Any?.asBoolean(default: Boolean = false): Boolean = asBoolean(this, default)
@JvmName("asStringListOf") private fun Any?.asStringList(): List<String?> = asStringList(this)

/**
 * Numbers and booleans are turned into text; maps, lists and other types give the default.
 */
private fun asString(value: Any?, default: String? = null): String? = when (value) {
    null -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Fractional numbers are truncated; a string such as "12.5" fails toLongOrNull and gives the
 * default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}

/**
 * Follows the same rules as asLong, with Number.toInt for numeric values.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: default
    else -> default
}

/**
 * Only the number 1 is true; any other number, 2 included, is false. Strings are trimmed and
 * lowercased before matching.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() == 1
    is String -> when (value.trim().lowercase(Locale.CHINA)) {
        "1", "true", "yes", "是" -> true
        "0", "false", "no", "否" -> false
        else -> default
    }
    else -> default
}

/**
 * A list keeps its length, with null in place of any element asString rejects.
 */
private fun asStringList(value: Any?): List<String?> = when (value) {
    is List<*> -> value.map { asString(it) }
    is JSONArray -> value.toList().map { asString(it) }
    is String -> {
        val text = value.trim()
        // Text starting with "[" is parsed as a JSON array; a parse failure gives an empty list.
        if (text.startsWith("[")) {
            runCatching { JSONArray(text).toList().map { asString(it) } }.getOrDefault(emptyList())
        } else if (text.isBlank()) {
            emptyList()
        } else {
            // Any other non-blank text is treated as a single item.
            listOf(text)
        }
    }
    else -> emptyList()
}

/**
 * Nested values are converted recursively through normalizeJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> this[key].normalizeJsonValue() }

private fun JSONArray.toList(): List<Any?> = (0 until length()).map { index -> get(index).normalizeJsonValue() }

private fun Any?.normalizeJsonValue(): Any? = when (this) {
    // JSONObject.NULL becomes Kotlin null, so the readers above fall back to their defaults.
    JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toList()
    else -> this
}

