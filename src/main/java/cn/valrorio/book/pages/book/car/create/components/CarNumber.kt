/*
 * Renders the car-number input row of a car create/edit page and keeps its text in step with a
 * BillService-backed bill. CarNumber works out the permission flag, holds the local text state and
 * wraps the callbacks, then passes value and handlers to CarNumberContent, which lays out the
 * title and divider, and to CarNumberInput, which owns the text field and tracks focus and
 * keyboard visibility. Gaining focus on an empty field fills it from lastCarNum through the same
 * path as typing, so the length cap and onCarNumberInput apply to it. Losing focus starts an async
 * duplicate check that can show a modal and navigate. Default parameters read
 * BillService.getInstance(), so explicit arguments replace those reads.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * handleInput keeps only the first 17 characters via take, so a pasted 20-character string stores
 * its first 17.
 */
private const val CAR_NUMBER_MAX_LENGTH = 17
/**
 * Route handed to onNavigate when the user confirms the duplicate modal.
 */
private const val DUPLICATE_CAR_ROUTE = "pages/book/car/create/create"
/**
 * Key under which each navigation puts a fresh System.nanoTime() value.
 */
private const val CAR_CREATE_PAGE_INSTANCE_KEY = "__carCreatePageInstanceId"

/**
 * 车辆编号组件：新建/编辑车辆页的车辆编号输入行。
 *
 * 禁用判定 `!(canModifyBasicInfo && canModifyInfo && overviewAuth)`；禁用时点击整行或输入都会触发 [onPermissionDenied]。
 *
 * - [resolveCarNumberPlaceholder] 计算占位提示；
 * - 聚焦且当前为空时自动填入上一辆车的编号；
 * - 输入最多 [CAR_NUMBER_MAX_LENGTH] 位，相同值不刷新；
 * - 失焦时查重，重复则弹窗提示，确认后经 [onNavigate] 打开重复编号所在的车辆。
 */
@Composable
fun CarNumber(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carNum: String = billService.bill.carNum,
    lastCarNum: String = "",
    billId: Long = billService.bill.billId,
    bookId: Long = 0L,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onCarNumberInput: (String) -> Unit = { value ->
        if (billService.bill.carNum != value) {
            // The default callback writes to the shared bill and calls markModified only when the
            // text really differs, so re-entering the same number does not mark the bill modified.
            billService.bill.carNum = value
            billService.markModified()
        }
    },
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // 三项权限均具备时才可编辑。
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Keyed on carNum, so when the caller passes a new carNum the state is recreated from it and
    // any local edit is dropped.
    var value by remember(carNum) { mutableStateOf(carNum) }
    val scope = rememberCoroutineScope()

    // rememberUpdatedState lets the coroutine and the modal's success lambda, both created
    // earlier, call whichever callbacks the latest recomposition supplied.
    val latestOnCarNumberInput by rememberUpdatedState(onCarNumberInput)
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)

    // Every change goes through here: when disabled, the attempt only triggers onPermissionDenied
    // and value stays unchanged.
    val handleInput: (String) -> Unit = { nextValue ->
        if (disabled) {
            latestOnPermissionDenied()
        } else {
            val safeValue = nextValue.take(CAR_NUMBER_MAX_LENGTH)
            // Skipping equal values means typing an 18th character, which truncates back to the
            // same 17, fires no callback.
            if (value != safeValue) {
                value = safeValue
                latestOnCarNumberInput(safeValue)
            }
        }
    }

    // Autofill happens only when editable, the field is blank and lastCarNum is non-blank after
    // trimming; for example "  A1 " fills "A1".
    val handleFocusInput: () -> Unit = {
        if (!disabled && value.isBlank() && lastCarNum.trim().isNotBlank()) {
            handleInput(lastCarNum.trim())
        }
    }

    /**
     * 失焦查重：编号为空不查；存在重复账单时弹窗提示，确认后跳转到重复编号所在的车辆页。
     */
    val checkCarNumber: () -> Unit = {
        val currentCarNum = value.trim()
        if (currentCarNum.isNotBlank()) {
            // Runs in the composition's scope, so leaving the composition cancels the check;
            // currentCarNum is the trimmed text captured at blur time.
            scope.launch {
                // A positive bookId selects the book-scoped overload; zero or negative falls back
                // to the two-argument check.
                val duplicateBillId = if (bookId > 0L) {
                    billService.checkCarNumberDuplicateBillId(currentCarNum, billId, bookId)
                } else {
                    billService.checkCarNumberDuplicateBillId(currentCarNum, billId)
                }
                // A positive result is taken as the id of the other bill holding this number; zero
                // or less shows nothing.
                if (duplicateBillId > 0L) {
                    // bookId is added only when positive, mirroring the overload choice above, and
                    // the map goes under "bill" in the navigation params.
                    val params: MutableMap<String, Any> = mutableMapOf("billId" to duplicateBillId)
                    if (bookId > 0L) {
                        params["bookId"] = bookId
                    }
                    Uni.showModal(
                        content = "此车辆编号在此账本内已经存在，请注意重复！",
                        confirmText = "去查看",
                        cancelText = "继续录入",
                        success = { res ->
                            // 确认后打开重复编号所在的车辆。
                            if (res.confirm) {
                                // The confirm button opens the duplicate's edit page with the
                                // nested bill params and a preview flag; cancel simply closes the
                                // modal.
                                latestOnNavigate(
                                    DUPLICATE_CAR_ROUTE,
                                    mapOf(
                                        "title" to "修改车辆",
                                        "bill" to params,
                                        "duplicateCarNumberPreview" to true,
                                        // 每次打开都生成新的页面实例 id。
                                        CAR_CREATE_PAGE_INSTANCE_KEY to System.nanoTime(),
                                    ),
                                )
                            }
                        },
                    )
                }
            }
        }
    }

    // Also copies carNum into value whenever carNum changes, matching the reset done by
    // remember(carNum).
    LaunchedEffect(carNum) {
        value = carNum
    }

    // The placeholder is recomputed from lastCarNum on each recomposition.
    CarNumberContent(
        modifier = modifier,
        value = value,
        placeholderText = resolveCarNumberPlaceholder(lastCarNum),
        disabled = disabled,
        onValueChange = handleInput,
        onFocusInput = handleFocusInput,
        onBlur = {
            checkCarNumber()
        },
        onDisabledClick = latestOnPermissionDenied,
    )
}

/**
 * 车辆编号行：标题与输入框，底部带分隔线。
 */
@Composable
private fun CarNumberContent(
    modifier: Modifier,
    value: String,
    placeholderText: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onFocusInput: () -> Unit,
    onBlur: () -> Unit,
    onDisabledClick: () -> Unit,
) {
    // White column holding the content row and the divider below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        /**
         * 标题“车辆编号”与输入框；禁用时点击整行触发只读提示。
         */
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(enabled = disabled, onClick = onDisabledClick)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is clickable only when disabled, so tapping the label also shows the
            // read-only tip.
            Text(
                text = "车辆编号",
                modifier = Modifier.clickable(enabled = disabled, onClick = onDisabledClick),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal,
            )
            // weight(1f) gives the input all width left after the title, and its text is
            // right-aligned inside it.
            CarNumberInput(
                value = value,
                placeholderText = placeholderText,
                disabled = disabled,
                onValueChange = onValueChange,
                onFocusInput = onFocusInput,
                onBlur = onBlur,
                onDisabledClick = onDisabledClick,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 14.dp),
            )
        }

        // 底部 0.5dp 分隔线。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}

/**
 * 车辆编号输入框：右对齐，空值时显示占位提示。
 *
 * 禁用时输入框不可编辑，点击触发 [onDisabledClick]；聚焦时触发 [onFocusInput]，失焦时触发 [onBlur]。
 * 聚焦期间键盘由展开变为收起时自动清除焦点。
 */
@Composable
private fun CarNumberInput(
    value: String,
    placeholderText: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onFocusInput: () -> Unit,
    onBlur: () -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drives the style: non-blank text is black and bold, blank text grey and normal.
    val hasInput = value.isNotBlank()

    /**
     * 上一次的聚焦状态，用于识别聚焦与失焦的变化。
     */
    val hasFocused = remember { mutableStateOf(false) }

    /**
     * 当前是否聚焦。
     */
    val isFocused = remember { mutableStateOf(false) }

    /**
     * 是否在聚焦期间观察到过键盘展开。
     */
    val hadImeVisibleWhileFocused = remember { mutableStateOf(false) }

    /**
     * 用于清除焦点、收起键盘。
     */
    val focusManager = LocalFocusManager.current

    /**
     * 键盘是否展开：以 IME 底部内边距大于 0 判断。
     */
    val imeStatusHeight = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // Any IME bottom inset above zero counts as the keyboard being shown.
    val imeVisible = imeStatusHeight > 0.dp

    /**
     * 聚焦期间先记录键盘是否展开过，键盘收起时清除焦点；失焦时重置记录。
     */
    LaunchedEffect(disabled, isFocused.value, imeVisible) {
        // A disabled but focused field leaves the flag as is; unfocusing always resets it. The
        // flag prevents clearing focus in the gap before the keyboard first appears, when
        // imeVisible is still false.
        if (disabled || !isFocused.value) {
            if (!isFocused.value) hadImeVisibleWhileFocused.value = false
        } else if (imeVisible) {
            // First step of the trace: focus, keyboard shows, flag set; next, keyboard hides while
            // focused, flag true, so focus is cleared.
            hadImeVisibleWhileFocused.value = true
        } else if (hadImeVisibleWhileFocused.value) {
            hadImeVisibleWhileFocused.value = false
            // Clearing focus here fires onBlur, so hiding the keyboard starts the duplicate check.
            focusManager.clearFocus(force = true)
        }
    }

    // When disabled the field accepts no input, so this box catches taps and reports the read-only
    // tip.
    Box(
        modifier = modifier
            .height(40.dp)
            .clickable(enabled = disabled, onClick = onDisabledClick),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // enabled and readOnly both follow disabled, keeping the field uneditable in that state.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    // The callback can repeat with an unchanged state; comparing with hasFocused
                    // makes onFocusInput and onBlur fire only on real transitions.
                    isFocused.value = it.isFocused
                    if (it.isFocused && !hasFocused.value) {
                        onFocusInput()
                    }
                    if (!it.isFocused && hasFocused.value) {
                        // Leads to checkCarNumber in CarNumber.
                        onBlur()
                    }
                    // Updated last, so the comparisons above still see the previous state.
                    hasFocused.value = it.isFocused
                },
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(if (hasInput) R.color.color_000000 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (hasInput) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus(force = true)
                },
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // The placeholder is drawn under the inner field whenever value is blank,
                    // including whitespace-only text.
                    if (value.isBlank()) {
                        Text(
                            text = placeholderText,
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            fontWeight = FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                        )
                    }
                    // Always composed, even when blank, so the cursor and input keep working.
                    innerTextField()
                }
            },
        )
    }
}

/**
 * 占位文案计算：有上一辆车编号时输出"上一辆车的编号是：{lastCarNum}"，否则输出"请输入"。
 */
private fun resolveCarNumberPlaceholder(lastCarNum: String): String {
    // Trimming makes a whitespace-only lastCarNum produce "请输入", matching the autofill check in
    // CarNumber.
    val lastNumber = lastCarNum.trim()

    if (lastNumber.isNotBlank()) {
        return "上一辆车的编号是：$lastNumber"
    }
    return "请输入"
}
