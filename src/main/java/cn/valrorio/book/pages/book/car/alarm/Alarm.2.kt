package cn.valrorio.book.pages.book.car.alarm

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
import androidx.compose.runtime.Composable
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
import cn.valrorio.common.AppRuntime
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

@Composable
fun BookCarAlarmAlarmPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val onBackState = rememberUpdatedState(onBack)
    val onNavigateState = rememberUpdatedState(onNavigate)
    val labelPickerController = remember { LabelPickerController() }
    val dateTimeController = remember { DateTimePickerController() }
    // Non-null only when this page saved a snapshot before opening a child page; the flags below
    // then start true so the params-based load is skipped and the form keeps the restored values.
    val cachedState = remember { AlarmPageStateCache.consume() }

    val navigatingToChild = remember { mutableStateOf(false) }
    val inited = remember { mutableStateOf(cachedState != null) }
    val formInitialized = remember { mutableStateOf(cachedState != null) }
    val bookmemberVersion = remember { mutableIntStateOf(0) }
    // Editing is allowed until refreshOverviewAuth says otherwise.
    val canEditOverview = remember { mutableStateOf(cachedState?.overviewBookAuth ?: true) }
    val alarm = remember { mutableStateOf(cachedState?.alarm ?: AlarmData()) }
    val bill = remember { mutableStateOf(cachedState?.bill ?: AlarmBillInfo()) }
    val book = remember { mutableStateOf(cachedState?.book ?: AlarmBookInfo()) }
    val target = remember { mutableStateOf(cachedState?.target) }
    val closed = remember { mutableStateOf(cachedState?.closed ?: false) }
    val showTip = remember { mutableStateOf(false) }
    val showSave = remember { mutableStateOf(cachedState?.showSave ?: false) }
    val bookContacts = remember { mutableStateOf(cachedState?.bookContacts ?: listOf<AlarmMember>()) }
    val memberSelectKey = remember { mutableStateOf("") }
    val memberSelectTitle = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }

    LaunchedEffect(params) {
        // A restored or already loaded page must not reload from params, or it would overwrite the
        // user's unsaved edits.
        if (inited.value) return@LaunchedEffect
        val arguments = unwrapRouteParams(params)
        val parsedBill = toAlarmBillInfo(arguments["bill"])
        // An id inside the "bill" map wins; the separate "billId" argument is used only when that
        // id is zero or negative.
        val billId = if (parsedBill.billId <= 0) arguments["billId"].asLong() else parsedBill.billId
        val parsedBook = toAlarmBookInfo(arguments["book"])
        val bookId = if (parsedBook.bookId <= 0) arguments["bookId"].asLong() else parsedBook.bookId
        // A null result from the service falls back to the parsed bill, carrying the resolved id.
        val resolvedBill =
            restoreBillFromService(billId, arguments)
                ?: parsedBill.copy(billId = billId)

        // Book priority: explicit id from arguments, then the current book, then the parsed book
        // with whatever id was resolved, possibly zero or negative.
        val restoredBook =
            if (bookId > 0) parsedBook.copy(bookId = bookId)
            else bookService.getCurrentBook()
                ?.let { AlarmBookInfo(it.bookId, it.bookRole) }
                ?: parsedBook.copy(bookId = bookId)
        // A non-positive id falls back to bookService.bookId for the remote lookup.
        val remoteBook = bookService.getBook(restoredBook.bookId.takeIf { it > 0L } ?: bookService.bookId)
        val resolvedBook =
            if (remoteBook != null) {
                // A blank remote role keeps the locally known role instead of clearing it.
                restoredBook.copy(bookRole = remoteBook.bookRole.ifBlank { restoredBook.bookRole })
            } else {
                restoredBook
            }
        bill.value = resolvedBill
        book.value = resolvedBook
        target.value =
            asMap(arguments["target"])?.let { map ->
                AlarmTargetInfo(
                    name = map["name"].asString().trim(),
                    bookRole = map["bookRole"].asString().trim(),
                )
            }
        closed.value = asBoolean(arguments["closed"], false)
        // Auth is refreshed from the resolved book before the alarm data is loaded.
        refreshOverviewAuth(book, canEditOverview)
        inited.value = true
        // Pending members are applied only after the alarm data is loaded, so the loaded member
        // list does not replace them.
        initAlarmData(bill, alarm, bookContacts, loading, book)
        consumePendingMembers(alarm, bookContacts, showSave)
        // Set last, so rememberHasUnsavedChanges sees the flag change only once the form holds its
        // loaded values.
        formInitialized.value = true
    }

    // Runs on first composition and again whenever the book id changes, keeping edit rights in
    // step with the book.
    LaunchedEffect(book.value.bookId) {
        refreshOverviewAuth(book, canEditOverview)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(alarm.value, formInitialized.value, params)

    PromptBlockEffect(
        ownerId = rememberPromptBlockOwner("car-alarm"),
        blocked = hasUnsavedChanges,
        message = "车辆提醒编辑中",
    )

    val pageBgRes = R.color.color_F0F0F0

    Box(modifier = modifier.customKeyboardPan().fillMaxSize().background(colorResource(pageBgRes))) {
        Column(modifier = Modifier.fillMaxSize().background(colorResource(pageBgRes))) {
            NavBar(
                title = "设置提醒",
                onBack = {
                    onBackState.value()
                },
                rightContent = {
                    AlarmViewOrderButton(
                        onClick = {
                            val billId = bill.value.billId
                            val id = if (billId > 0) billId else book.value.bookId
                            val bookRoleValue = book.value.bookRole.trim()

                            navigatingToChild.value = true
                            cacheAlarmPageState(alarm, bill, book, target, closed, showSave, canEditOverview, bookContacts)
                            onNavigateState.value("book.carbook.index", mapOf("id" to id.toString(), "bookRole" to bookRoleValue))
                        },
                    )
                },
                hasUnsavedChanges = hasUnsavedChanges,
                onSave = {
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
                if (currentBill.carSystem.isNotBlank()) {
                    CarSystemHeader(
                        carSystem = currentBill.carSystem,
                        closed = closed.value,
                        billType = currentBill.billType,
                        firstLicenceDate = currentBill.firstLicenceDate,
                        b9Date = currentBill.departureDate,
                        carType = currentBill.carType,
                        truckType = currentBill.truckType,
                        seatCount = currentBill.seatCount,
                        headerPrice = currentBill.headerPrice,
                    )
                }

                AlarmRow(
                    onClick = {
                        if (canEdit(closed, target, canEditOverview)) {
                            // showSave stays true after the switch is turned off, so the save
                            // button below remains reachable to persist the disabled state.
                            alarm.value = alarm.value.copy(status = !alarm.value.status)
                            showSave.value = true
                        }
                    },
                ) {
                    Text(text = "提醒")
                    Switch(checked = alarm.value.status, onCheckedChange = null)
                }

                // When the alarm is off, the detail rows are hidden; a save button still appears
                // if anything was changed.
                if (alarm.value.status) {
                    AlarmRow(
                        onClick = {
                            if (canEdit(closed, target, canEditOverview)) {
                                // An empty string is passed when no start time is set.
                                dateTimeController.openForDate(
                                    value = alarm.value.startTime.orEmpty(),
                                    onSubmit = { startTime ->
                                        alarm.value = alarm.value.copy(startTime = startTime)
                                        showSave.value = true
                                    },
                                )
                            }
                        },
                    ) {
                        Text(text = "开始时间")
                        Text(text = alarm.value.startTime.orEmpty())
                    }

                    AlarmRow(
                        onClick = {},
                    ) {
                        // The tip opens regardless of edit rights; only the label value below is
                        // guarded.
                        Text(
                            text = "标签",
                            modifier = Modifier.clickable { showTip.value = true },
                        )
                        Text(
                            text = alarm.value.labelIds.joinToString(",").ifEmpty { "点击添加标签" },
                            modifier =
                                Modifier.clickable {
                                    if (canEdit(closed, target, canEditOverview)) {
                                        labelPickerController.open(
                                            title = "标签",
                                            selected = alarm.value.labelIds,
                                            onConfirm = { segments ->
                                                alarm.value = alarm.value.copy(labelIds = segments)
                                                showSave.value = true
                                            },
                                        )
                                    }
                                },
                        )
                    }

                    AlarmRow(
                        onClick = {
                            if (canEdit(closed, target, canEditOverview)) {
                                // Snapshot is taken before opening member selection so the edited
                                // form is restored on return.
                                navigatingToChild.value = true
                                cacheAlarmPageState(alarm, bill, book, target, closed, showSave, canEditOverview, bookContacts)
                                onNavigateState.value(
                                    "book.car.alarm.members",
                                    mapOf(
                                        "bookId" to book.value.bookId,
                                        "key" to memberSelectKey.value,
                                        "title" to memberSelectTitle.value,
                                    ),
                                )
                            }
                        },
                    ) {
                        Text(text = "到账")
                        Text(text = alarm.value.memberIds.size.toString())
                    }

                    run {
                        val text = alarm.value.content
                        val enabled = canEdit(closed, target, canEditOverview)
                        AlarmContentInput(
                            text = text,
                            enabled = enabled,
                            height = alarmRemarksHeight(text),
                            onValueChange = {
                                alarm.value = alarm.value.copy(content = it)
                                showSave.value = true
                            },
                        )
                    }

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
                        onRemove = { index ->
                            if (!canEdit(closed, target, canEditOverview)) return@AlarmImagesRow
                            if (index < 0 || index >= alarm.value.imgList.size) return@AlarmImagesRow
                            val list = alarm.value.imgList.toMutableList()
                            list.removeAt(index)
                            alarm.value = alarm.value.copy(imgList = list)
                            showSave.value = true
                        },
                        onAdd = {
                            if (canEdit(closed, target, canEditOverview)) {
                                scope.launch {
                                    // A null result from the picker is treated as no selection;
                                    // nothing changes and showSave is left as is.
                                    val picked = AppRuntime.getPlatform().pickImageUrls() ?: emptyList()
                                    if (picked.isEmpty()) return@launch
                                    // Picked images are appended after the existing ones, not
                                    // replacing them.
                                    alarm.value = alarm.value.copy(imgList = alarm.value.imgList + picked)
                                    showSave.value = true
                                }
                            }
                        },
                    )

                    AlarmSaveButton(
                        onSave = {
                            saveAlarm(scope, closed, target, canEditOverview, bill, alarm, navigatingToChild, onBackState)
                        },
                    )
                } else if (showSave.value) {
                    AlarmSaveButton(
                        onSave = {
                            saveAlarm(scope, closed, target, canEditOverview, bill, alarm, navigatingToChild, onBackState)
                        },
                    )
                }
                Spacer(Modifier.height(20.dp))
            }
        }

        if (showTip.value) {
            AlarmTipDialog(
                onDismiss = {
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
    // Stores plain values, not the MutableState holders, so the snapshot is detached from this
    // composition.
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
