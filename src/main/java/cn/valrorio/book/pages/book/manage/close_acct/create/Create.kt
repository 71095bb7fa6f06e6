/*
 * Renders a Compose screen that creates, edits or lifts a close-account record for one book. The
 * record has a title and three date ranges: daily bookkeeping, stock vehicles and sold vehicles.
 * The page parses its navigation params into an initial form and keeps that form in a single
 * MutableState<CloseAcctInfoState>. It passes that state, together with the picker and submit
 * flags, by reference to top-level helpers. A date box tap goes through openDate, which seeds one
 * shared picker, and a picker confirm goes through confirmDatePickerBoth, which writes one range
 * back. Saving validates and confirms, unsealing only confirms, and both then share runRequest,
 * which posts in the background, reports the outcome and navigates back.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picker date-type labels. The same texts appear as literals in resolvePickerDateType and
 * confirmDatePickerBoth, which match on them to decide which range a picker result replaces, so
 * every copy must stay identical.
 */
private const val CLOSE_ACCT_DAILY_DATE_TYPE = "日常记账"
private const val CLOSE_ACCT_STOCK_DATE_TYPE = "库存车辆"
private const val CLOSE_ACCT_SOLD_DATE_TYPE = "已售车辆"
/**
 * Which side of a range the picker opens on; openDate stores these same 0 and 1 values in the
 * active-field index, and the clamping rules compare against them.
 */
private const val CLOSE_ACCT_START_DATE_FIELD = 0
private const val CLOSE_ACCT_END_DATE_FIELD = 1

/** 账本管理-封账新建/修改页。 */
@Composable
fun BookManageCloseAcctCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Parsed once per params instance. The result is invalid when bookId is missing or not
    // positive, or when info is present but cannot be read as a record.
    val initialState = remember(params) { params.toCloseAcctInitialState() }
    if (!initialState.valid) {
        // The error toast and the back navigation run from an effect rather than during
        // composition, keyed on params so they happen once per params value; the early return
        // means nothing else is composed.
        LaunchedEffect(params) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
        return
    }

    val scope = rememberCoroutineScope()
    val bgColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val blackColor = colorResource(R.color.color_000000)
    val grayColor = colorResource(R.color.color_8B8B8B)
    val tipColor = Color(0xFFC40000)

    // bookId and info are remembered keyed on the parsed values, so a new params object resets the
    // form. Holding them in state objects lets the top-level helpers read and write them by
    // reference.
    val bookId = remember(initialState.bookId) { mutableLongStateOf(initialState.bookId) }
    val info = remember(initialState.info) { mutableStateOf(initialState.info) }
    // Shared picker state: one DatePickerBoth serves all six date boxes, and openDate rewrites
    // these values before each opening.
    val pickerShowing = remember { mutableStateOf(false) }
    val dateType = remember { mutableStateOf(CLOSE_ACCT_DAILY_DATE_TYPE) }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    val activeDateField = remember { mutableIntStateOf(CLOSE_ACCT_START_DATE_FIELD) }
    // runRequest sets this while a request is in flight; it blocks a second submit or unseal until
    // the request ends.
    val submitting = remember { mutableStateOf(false) }
    val today = remember { LocalDate.now() }
    // Remembered with today, so the example year and month in the placeholder stay fixed for the
    // life of the composition.
    val titlePlaceholder = remember(today) { "填写标题  (例如：${today.year}年${today.monthValue}月封账)" }
    // A non-blank id means an existing record is being edited. Nothing on this page changes id
    // after loading, so the mode stays fixed. It switches the title, the right-hand unseal action
    // and the bottom button text.
    val isUnsealMode = info.value.id.isNotBlank()

    // The result is handed to NavBar as confirmUnsavedChanges; resetKey ties it to the parsed
    // initial state, so a new params value starts a fresh comparison.
    val unsaved = rememberHasUnsavedChanges(
        info.value,
        resetKey = initialState
    )

    // The outer Box lets the bottom button and the date picker be layered over the scrolling form.
    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(bgColor)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor)
        ) {
            val navTitle = if (isUnsealMode) "修改封账" else "新建封账"
            // In edit mode the right action asks to unseal. The save handler for unsaved changes
            // runs the same validation and confirmation as the bottom button.
            NavBar(
                title = navTitle,
                onBackClick = onBack,
                rightTextColor = colorResource(R.color.color_333333),
                rightTextFontSize = 16,
                rightText = if (isUnsealMode) "解封" else "",
                onRightClick = {
                    confirmUnseal(scope, submitting, bookId, onBack, info)
                },
                confirmUnsavedChanges = unsaved,
                onSaveUnsavedChanges = {
                    confirmSave(info, scope, submitting, bookId, onBack)
                }
            )

            // Takes the height left below the nav bar and scrolls, so every section stays
            // reachable even though the bottom button covers part of it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(whiteColor)
                        .padding(top = 15.dp, bottom = 15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SectionTitle("一、封账标题", blackColor)
                    // Only the name is replaced through copy; id and the three ranges are kept as
                    // they are.
                    TitleInput(
                        value = info.value.name,
                        placeholder = titlePlaceholder,
                        textColor = blackColor,
                        placeholderColor = colorResource(R.color.color_8B8B8B),
                        backgroundColor = bgColor,
                        onValueChange = { info.value = info.value.copy(name = it) }
                    )
                }

                HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(whiteColor)
                        .padding(top = 15.dp, bottom = 15.dp)
                ) {
                    SectionTitle("二、封账日期范围", blackColor, modifier = Modifier.padding(bottom = 15.dp))

                    // Each block reads its own range from info and opens the picker with its own
                    // picker type, which later decides which range the confirmed result replaces.
                    DateRangeBlock(
                        index = "1、",
                        highlight = CLOSE_ACCT_DAILY_DATE_TYPE,
                        suffix = "封账日期范围(收支日期)",
                        range = info.value.daily,
                        redColor = tipColor,
                        textColor = blackColor,
                        secondaryTextColor = grayColor,
                        boxBackground = bgColor,
                        onStartClick = {
                            openDate(info, dateType, startDate, endDate, activeDateField, pickerShowing, CloseAcctPickerType.DAILY_START)
                        },
                        onEndClick = {
                            openDate(info, dateType, startDate, endDate, activeDateField, pickerShowing, CloseAcctPickerType.DAILY_END)
                        }
                    )

                    InnerDivider(dividerColor)

                    DateRangeBlock(
                        index = "2、",
                        highlight = "库存",
                        suffix = "车辆封账日期范围(收车日期)",
                        range = info.value.stock,
                        redColor = tipColor,
                        textColor = blackColor,
                        secondaryTextColor = grayColor,
                        boxBackground = bgColor,
                        onStartClick = {
                            openDate(info, dateType, startDate, endDate, activeDateField, pickerShowing, CloseAcctPickerType.STOCK_START)
                        },
                        onEndClick = {
                            openDate(info, dateType, startDate, endDate, activeDateField, pickerShowing, CloseAcctPickerType.STOCK_END)
                        }
                    )

                    InnerDivider(dividerColor)

                    DateRangeBlock(
                        index = "3、",
                        highlight = "已售",
                        suffix = "车辆封账日期范围(销售日期)",
                        range = info.value.sold,
                        redColor = tipColor,
                        textColor = blackColor,
                        secondaryTextColor = grayColor,
                        boxBackground = bgColor,
                        onStartClick = {
                            openDate(info, dateType, startDate, endDate, activeDateField, pickerShowing, CloseAcctPickerType.SOLD_START)
                        },
                        onEndClick = {
                            openDate(info, dateType, startDate, endDate, activeDateField, pickerShowing, CloseAcctPickerType.SOLD_END)
                        }
                    )
                }

                CloseAcctTips(tipColor)

                // Extra room at the end lets the tips scroll clear of the bottom button, which is
                // drawn over this column rather than below it.
                Spacer(Modifier.height(200.dp))
            }
        }

        // Aligned to the bottom of the outer Box, so it overlays the scrolling column; it calls
        // the same confirmSave as the unsaved-changes prompt.
        BottomAction(
            text = if (isUnsealMode) "修改封账" else "确定封账",
            redColor = tipColor,
            lineColor = dividerColor,
            onClick = {
                confirmSave(info, scope, submitting, bookId, onBack)
            },
            modifier = Modifier.align(Alignment.BottomCenter)
        )

        // The picker is composed only while open, so each time it appears it reads the initial
        // values that openDate has just written.
        if (pickerShowing.value) {
            // Only the one date type chosen by openDate is offered. The fixed yyyy-MM-dd format
            // keeps the string comparisons in confirmDatePickerBoth in date order, and the years
            // run from 1999 to next year.
            DatePickerBoth(
                dateTypeOptions = listOf(dateType.value),
                dateTypeConfigList = listOf(
                    DatePickerBothDateTypeConfig(
                        dateType = dateType.value,
                        dateFormat = "yyyy-MM-dd"
                    )
                ),
                dateType = dateType.value,
                startYear = 1999,
                endYear = LocalDate.now().year + 1,
                initialStartDate = startDate.value,
                initialEndDate = endDate.value,
                initialActiveDateField = activeDateField.value,
                onConfirm = { result ->
                    confirmDatePickerBoth(startDate, endDate, activeDateField, dateType, info, result)
                },
                onHide = { pickerShowing.value = false }
            )
        }
    }

}

/**
 * Maps both ends of a section to that section's range. The when is exhaustive over the picker
 * types, so a new type will not compile until it is mapped here and in resolvePickerDateType.
 */
private fun selectedRange(
    state: MutableState<CloseAcctInfoState>,
    type: CloseAcctPickerType
): CloseDateRange {
    return when (type) {
        CloseAcctPickerType.STOCK_START, CloseAcctPickerType.STOCK_END -> state.value.stock
        CloseAcctPickerType.SOLD_START, CloseAcctPickerType.SOLD_END -> state.value.sold
        CloseAcctPickerType.DAILY_START, CloseAcctPickerType.DAILY_END -> state.value.daily
    }
}

/**
 * Gives the label shown by the picker and kept in the picker type state; confirmDatePickerBoth
 * later matches on this exact text.
 */
private fun resolvePickerDateType(type: CloseAcctPickerType): String {
    return when (type) {
        CloseAcctPickerType.STOCK_START, CloseAcctPickerType.STOCK_END -> "库存车辆"
        CloseAcctPickerType.SOLD_START, CloseAcctPickerType.SOLD_END -> "已售车辆"
        CloseAcctPickerType.DAILY_START, CloseAcctPickerType.DAILY_END -> "日常记账"
    }
}

/**
 * Trims the value and turns slashes into dashes. It returns fallback when the result is blank or
 * holds four dashes in a row; for example, a blank value returns fallback unchanged. It neither
 * pads nor checks the date, so later ordering by string compare relies on the yyyy-MM-dd form.
 */
private fun resolvePickerDate(value: String, fallback: String): String {
    val normalized = value.trim().replace('/', '-')
    return if (normalized.isBlank() || normalized.contains("----")) fallback else normalized
}

/**
 * Prepares the shared picker for one date box and then opens it.
 */
private fun openDate(
    state: MutableState<CloseAcctInfoState>,
    pickerType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerOpen: MutableState<Boolean>,
    type: CloseAcctPickerType
) {
    val range = selectedRange(state, type)
    val today = LocalDate.now().toString()
    // Fallback chain: a blank stored end gives today, a blank start gives that end (or today), and
    // the picker's end falls back to the chosen start. Both blank yields today for both sides;
    // only a start set yields that start for both sides.
    val fallbackDate = resolvePickerDate(range.edate, today)
    var nextStartDate = resolvePickerDate(range.sdate, fallbackDate)
    var nextEndDate = resolvePickerDate(range.edate, nextStartDate)
    // End boxes open the picker on field 1 and start boxes on field 0.
    val nextIndex = when (type) {
        CloseAcctPickerType.STOCK_END,
        CloseAcctPickerType.SOLD_END,
        CloseAcctPickerType.DAILY_END -> 1

        else -> 0
    }

    // If the stored start is after the end, the side being opened wins and the other side is
    // pulled to it. With start on day 10 and end on day 1 of one month, opening the end box moves
    // start to day 1, while opening the start box moves end to day 10. Plain string comparison
    // gives date order because both values are zero-padded yyyy-MM-dd.
    if (nextStartDate > nextEndDate) {
        if (nextIndex == 1) {
            nextStartDate = nextEndDate
        } else {
            nextEndDate = nextStartDate
        }
    }

    pickerType.value = resolvePickerDateType(type)
    pickerStartDate.value = nextStartDate
    pickerEndDate.value = nextEndDate
    pickerIndex.intValue = nextIndex
    // The keyboard is dismissed before the picker is shown, so a focused title field does not stay
    // open under the picker.
    Uni.hideKeyboard()
    pickerOpen.value = true
}

/**
 * Writes the picker's result into the range of the section the picker was opened for.
 */
private fun confirmDatePickerBoth(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerType: MutableState<String>,
    state: MutableState<CloseAcctInfoState>,
    result: DatePickerBothResult
) {
    // A blank side in the result keeps the value openDate seeded, so confirming with one side
    // empty still yields a full range.
    var nextStartDate = resolvePickerDate(result.startDate, startDateState.value)
    var nextEndDate = resolvePickerDate(result.endDate, endDateState.value)
    // Uses the same clamping as openDate, based on the field the picker opened on, so the side the
    // user was editing wins.
    if (nextStartDate > nextEndDate) {
        if (pickerIndex.intValue == 1) {
            nextStartDate = nextEndDate
        } else {
            nextEndDate = nextStartDate
        }
    }

    val nextRange = CloseDateRange(
        sdate = nextStartDate,
        edate = nextEndDate
    )
    // Matches on the text set by resolvePickerDateType. Any value other than the two vehicle
    // labels, including the daily label, writes the daily range.
    when (pickerType.value) {
        "库存车辆" -> state.value = state.value.copy(stock = nextRange)
        "已售车辆" -> state.value = state.value.copy(sold = nextRange)
        else -> state.value = state.value.copy(daily = nextRange)
    }
}

/**
 * Builds a request body from the current user id, the book id and the form converted by toPayload;
 * all values are read at call time.
 */
fun payload(
    bookId: MutableLongState,
    state: MutableState<CloseAcctInfoState>
): Map<String, Any> {
    return mapOf(
        "userId" to getUserService().user.userId,
        "bookId" to bookId.longValue,
        "info" to state.value.toPayload()
    )
}

/**
 * Shared by create, update and unseal. apiPath picks the endpoint, and successText is shown only
 * when the response code is 200.
 */
private fun runRequest(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>,
    apiPath: String,
    successText: String
) {
    // Ignores the call while an earlier request is still in flight.
    if (saving.value) return

    // A non-positive user or book id is rejected before any coroutine starts, so no loading
    // indicator appears.
    if (getUserService().user.userId <= 0 || bookId.longValue <= 0) {
        Uni.showFailToast("用户或账本信息异常，请稍后重试")
        return
    }

    // Runs in the page's remembered composition scope, so leaving the composition cancels the
    // coroutine.
    scope.launch {
        saving.value = true
        Uni.showLoading("正在处理...")

        try {
            // The request runs on the IO dispatcher; its response is a map that responseCode and
            // responseMessage read.
            val resp = withContext(Dispatchers.IO) {
                postCloseAcctRequest(
                    apiPath = apiPath,
                    bookId = bookId,
                    info = state
                )
            }

            Uni.hideLoading()

            // Any code other than 200, including a response with no usable code that reads as 0,
            // shows the server message or a generic failure and keeps the user on the page.
            if (responseCode(resp) != 200) {
                Uni.showFailToast(responseMessage(resp, "操作失败"))
                return@launch
            }

            Uni.showSuccessToast(successText)
            // The record page (封账记录) lists the closes again on this.
            EventUtil.fire("closeAcct.reload", apiPath)
            // The one-second pause keeps the success toast visible before leaving. saving stays
            // true until finally runs, so taps during the pause are ignored.
            delay(1000)
            onBack()
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            // Any other thrown error is reported as a network failure, and the page stays open so
            // the user can try again.
            Uni.hideLoading()
            Uni.showFailToast("网络异常")
        } finally {
            // Runs on every exit path, including the early return on a non-200 code, so the page
            // can submit again.
            saving.value = false
        }
    }
}

/**
 * Asks for confirmation first; the delete request starts only from onUnsealResult when the user
 * confirms.
 */
private fun confirmUnseal(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>
) {
    Uni.hideKeyboard()
    Uni.showModal(
        title = "提示",
        content = "确定解封吗？\n解封之后账本内有权限的成员将可以修改/删除相应信息。",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            onUnsealResult(scope, saving, bookId, onBack, state, result)
            Unit
        }
    )
}

/**
 * On cancel it returns without changing anything; on confirm it sends the delete endpoint together
 * with the current form state.
 */
fun onUnsealResult(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>,
    result: UniShowModalResult
) {
    if (!result.confirm) return
    runRequest(
        scope = scope,
        saving = saving,
        bookId = bookId,
        onBack = onBack,
        state = state,
        apiPath = "v3/book/closed-acct/del",
        successText = "已解封"
    )
}

/**
 * Validation runs before the modal, so an incomplete form never reaches the confirmation step.
 */
private fun confirmSave(
    state: MutableState<CloseAcctInfoState>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit
) {
    Uni.hideKeyboard()
    val validationMessage = state.value.validationMessage()
    if (validationMessage.isNotBlank()) {
        Uni.showToast(validationMessage)
        return
    }

    // A non-blank id selects the update endpoint and texts; otherwise the add endpoint is used.
    val isUpdate = state.value.id.isNotBlank()
    Uni.showModal(
        title = "提示",
        content = if (isUpdate) "确定修改封账吗？" else "确定新建封账吗？",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            onSaveResult(
                apiPath = if (isUpdate) "v3/book/closed-acct/upt" else "v3/book/closed-acct/add",
                successText = if (isUpdate) "修改成功" else "新建成功",
                scope = scope,
                saving = saving,
                bookId = bookId,
                onBack = onBack,
                state = state,
                result = result
            )
            Unit
        }
    )
}

/**
 * Same shape as onUnsealResult: it returns on cancel and otherwise runs the request with the
 * endpoint and success text chosen in confirmSave.
 */
fun onSaveResult(
    apiPath: String,
    successText: String,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    bookId: MutableLongState,
    onBack: () -> Unit,
    state: MutableState<CloseAcctInfoState>,
    result: UniShowModalResult
) {
    if (!result.confirm) return
    runRequest(
        scope = scope,
        saving = saving,
        bookId = bookId,
        onBack = onBack,
        state = state,
        apiPath = apiPath,
        successText = successText
    )
}

/**
 * Opens the picker on the start of the daily range, just as tapping the daily start box does.
 */
fun onDailyStartClick(
    state: MutableState<CloseAcctInfoState>,
    pickerType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerOpen: MutableState<Boolean>
) {
    openDate(
        state = state,
        pickerType = pickerType,
        pickerStartDate = pickerStartDate,
        pickerEndDate = pickerEndDate,
        pickerIndex = pickerIndex,
        pickerOpen = pickerOpen,
        type = CloseAcctPickerType.DAILY_START
    )
}

/**
 * Opens the picker on the end of the daily range, just as tapping the daily end box does.
 */
fun onDailyEndClick(
    state: MutableState<CloseAcctInfoState>,
    pickerType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerIndex: MutableIntState,
    pickerOpen: MutableState<Boolean>
) {
    openDate(
        state = state,
        pickerType = pickerType,
        pickerStartDate = pickerStartDate,
        pickerEndDate = pickerEndDate,
        pickerIndex = pickerIndex,
        pickerOpen = pickerOpen,
        type = CloseAcctPickerType.DAILY_END
    )
}

fun doNothing() {
}

fun ignoreChange(key: String, value: Map<String, Any?>) {
}

private fun readBookId(state: MutableLongState): Long = state.longValue
private fun readInfo(state: MutableState<CloseAcctInfoState>): CloseAcctInfoState = state.value
private fun readPickerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setPickerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPickerType(state: MutableState<String>): String = state.value
private fun setPickerType(state: MutableState<String>, value: String) { state.value = value }
private fun readStartDate(state: MutableState<String>): String = state.value
private fun setStartDate(state: MutableState<String>, value: String) { state.value = value }
private fun readEndDate(state: MutableState<String>): String = state.value
private fun setEndDate(state: MutableState<String>, value: String) { state.value = value }
private fun readPickerIndex(state: MutableIntState): Int = state.intValue
private fun setPickerIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setInfo(state: MutableState<CloseAcctInfoState>, value: CloseAcctInfoState) { state.value = value }

/**
 * Forwards to BookManageCloseAcctCreatePage with the same arguments, so both entry names show the
 * identical page.
 */
@Composable
fun CashbookManageCloseAcctCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookManageCloseAcctCreatePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Font size goes through the display service, as it does for every text on this page.
 */
@Composable
private fun SectionTitle(text: String, textColor: Color, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 15.dp),
        color = textColor,
        fontSize = getDisplayService().getFontSize(17f).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun TitleInput(
    value: String,
    placeholder: String,
    textColor: Color,
    placeholderColor: Color,
    backgroundColor: Color,
    onValueChange: (String) -> Unit
) {
    // A single-line field with its own decoration box, so the placeholder and the rounded
    // background are drawn here.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth(0.92f)
            .height(40.dp)
            .background(backgroundColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 10.dp),
        textStyle = androidx.compose.ui.text.TextStyle(
            color = textColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
        decorationBox = { innerTextField ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder sits under the inner text field in the same box and is drawn
                    // only while the value is empty, so it disappears with the first typed
                    // character.
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = placeholderColor, fontSize = getDisplayService().getFontSize(14f).sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    }
                    innerTextField()
                }
            }
        }
    )
}

// Date range block of the close-account create screen: a label row above a
// start and end date box with a dash between them.
@Composable
private fun DateRangeBlock(
    index: String,
    highlight: String,
    suffix: String,
    range: CloseDateRange,
    redColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    boxBackground: Color,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
) {
    // The 47.5 dp start padding matches InnerDivider, so the dividers line up with the block text.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 47.5.dp, end = 15.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(index, color = textColor, fontSize = getDisplayService().getFontSize(15f).sp)
            Text(
                highlight,
                modifier = Modifier.padding(start = 2.dp),
                color = redColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(suffix, color = textColor, fontSize = getDisplayService().getFontSize(15f).sp)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The start box is flagged only when start is blank but end is set, and the end box in
            // the mirror case. Together they mark exactly the partial ranges that
            // validationMessage rejects.
            DateBox(
                range.sdate,
                range.sdate.isBlank() && range.edate.isNotBlank(),
                textColor,
                secondaryTextColor,
                boxBackground,
                redColor,
                onStartClick,
                Modifier.weight(1f)
            )
            Text(
                "-",
                modifier = Modifier.padding(horizontal = 10.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            DateBox(
                range.edate,
                range.sdate.isNotBlank() && range.edate.isBlank(),
                textColor,
                secondaryTextColor,
                boxBackground,
                redColor,
                onEndClick,
                Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun DateBox(
    value: String,
    invalid: Boolean,
    textColor: Color,
    placeholderColor: Color,
    boxBackground: Color,
    redColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The invalid flag changes only the border colour; a flagged box still opens the picker when
    // tapped.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(boxBackground, RoundedCornerShape(4.dp))
            .border(1.dp, if (invalid) redColor else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank value shows placeholder text in the secondary colour instead of an empty box.
        Text(
            text = value.ifBlank { "请选择" },
            color = if (value.isBlank()) placeholderColor else textColor,
            fontSize = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(3.dp))
        Icon(symbol = "\ueab5", iconSize = 10f, iconColor = textColor)
    }
}

@Composable
private fun InnerDivider(lineColor: Color) {
    // Indented like DateRangeBlock, so it separates the three blocks without running under the
    // section title.
    HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 47.5.dp, top = 15.dp, bottom = 15.dp),
        thickness = 0.5.dp,
        color = lineColor
    )
}

@Composable
private fun CloseAcctTips(redColor: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "温馨提示:",
            modifier = Modifier.fillMaxWidth(),
            color = redColor,
            fontSize = displayService.getFontSize(12f).sp
        )
        Text(
            text = "封账之后上述日期范围内的所有信息将被封存！所有人只能查看！无法进行修改、新增或删除等操作！如需修改、新增或删除等操作需要在“封账记录”里先解封之后才能操作。",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            color = redColor,
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = 18.sp
        )
    }
}

@Composable
private fun BottomAction(text: String, redColor: Color, lineColor: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // navigationBarsPadding keeps the button above the system navigation bar, and the white
    // background fills in behind it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Uses the same 0.92 width fraction as the title input; the 21 dp corner is half the
            // 42 dp height, which gives fully rounded ends.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(42.dp),
                shape = RoundedCornerShape(21.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = redColor,
                ),
            ) {
                Text(
                    text = text,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Converts navigation params into the page's initial state, or into an invalid marker that makes
 * the page leave.
 */
private fun Map<String, Any?>.toCloseAcctInitialState(): CloseAcctInitialState {
    val bookId = asLong(readField("bookId"))
    // bookId may arrive as a number or as numeric text; a missing key, a zero or unparsable text
    // all read as 0 and make the state invalid.
    if (bookId <= 0L) {
        return CloseAcctInitialState(valid = false)
    }

    val infoValue = readField("info")
    // A missing or JSON-null info starts a blank form for creating. An info that cannot be read as
    // a map, a JSONObject or JSON text makes the whole state invalid instead of opening an empty
    // form.
    val form = if (infoValue == null || infoValue == JSONObject.NULL) {
        CloseAcctInfoState()
    } else {
        infoValue.asRecord()?.toCloseAcctInfoState()
            ?: return CloseAcctInitialState(valid = false)
    }

    return CloseAcctInitialState(
        bookId = bookId,
        info = form,
        valid = true,
    )
}

/**
 * Each text field falls back to empty when it is missing or is not a string, number or boolean; a
 * range that is not a record becomes a default CloseDateRange.
 */
private fun Map<String, Any?>.toCloseAcctInfoState(): CloseAcctInfoState = CloseAcctInfoState(
    id = readField("id").asText(),
    name = readField("name").asText(),
    stock = readField("stock").asDateRange(),
    sold = readField("sold").asDateRange(),
    daily = readField("daily").asDateRange(),
)

private fun Any?.asDateRange(): CloseDateRange {
    // Accepts the same shapes as asRecord, so a range may arrive as a map, a JSONObject or JSON
    // text.
    val record = asRecord() ?: return CloseDateRange()
    return CloseDateRange(
        sdate = record.readField("sdate").asText(),
        edate = record.readField("edate").asText(),
    )
}

/**
 * Mirrors toCloseAcctInfoState, so a record read from params goes back out with the same keys: id,
 * name, and the three ranges with sdate and edate.
 */
private fun CloseAcctInfoState.toPayload(): Map<String, Any?> = mapOf(
    "id" to id,
    "name" to name,
    "stock" to stock.toPayload(),
    "sold" to sold.toPayload(),
    "daily" to daily.toPayload(),
)

private fun CloseDateRange.toPayload(): Map<String, Any?> = mapOf(
    "sdate" to sdate,
    "edate" to edate,
)

/**
 * Returns the first problem found, or an empty string when the form is valid. The checks run in
 * order: title, then partial ranges, then all ranges empty. A form with a title, a full daily
 * range and both vehicle ranges empty passes; a stock range with only an end date fails with the
 * complete-date message.
 */
private fun CloseAcctInfoState.validationMessage(): String {
    if (name.trim().isBlank()) {
        return "请填写标题"
    }

    val ranges = listOf(sold, stock, daily)
    if (ranges.any { it.isPartial() }) {
        return "请选择完整日期"
    }
    if (ranges.all { it.isEmpty() }) {
        return "请选择日期"
    }
    return ""
}

/**
 * Whitespace-only sides count as blank here and in isPartial.
 */
private fun CloseDateRange.isEmpty(): Boolean = sdate.isBlank() && edate.isBlank()

/**
 * True when exactly one side is set; a range with both sides or neither side passes.
 */
private fun CloseDateRange.isPartial(): Boolean =
    sdate.isBlank() && edate.isNotBlank() ||
        sdate.isNotBlank() && edate.isBlank()

// Tries the plain key first, then its "__" and "__ob_" prefixed variants.
private fun Map<String, Any?>.readField(name: String): Any? = get(name) ?: get("__$name") ?: get("__ob_$name")

/**
 * Maps are copied with their keys turned into strings, JSONObjects are converted recursively, and
 * strings are parsed as JSON, giving null when parsing throws; any other value is not a record.
 */
private fun Any?.asRecord(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> linkedMapOf<String, Any?>().also { output ->
        entries.forEach { (key, value) ->
            output["$key"] = value
        }
    }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Nested objects and arrays become maps and lists, and JSON null becomes Kotlin null, so later
 * readers see only plain Kotlin types.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().asSequence().forEach { key ->
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> = buildList {
    for (index in 0 until length()) {
        add(opt(index).normalizeJsonValue())
    }
}

/**
 * Shared by toMap and toListValue; together they recurse through any depth of nesting.
 */
private fun Any?.normalizeJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) {
        return null
    }
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Strings pass through unchanged, numbers and booleans become text, and anything else, such as a
 * nested map, gives defaultValue. A numeric id of 12 becomes the text 12.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed, so a padded 42 parses, while 4.2 or
 * empty text gives the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    else -> default
}

// Prefers "code", falling back to "status" when "code" is missing or not numeric.
private fun responseCode(body: Map<String, Any?>): Int =
    asLong(body["code"], asLong(body["status"])).toInt()

/**
 * A missing, non-text or blank msg gives the default, so the failure toast never shows empty text.
 */
private fun responseMessage(body: Map<String, Any?>, default: String): String =
    body["msg"].asText(default).takeUnless { it.isBlank() } ?: default

