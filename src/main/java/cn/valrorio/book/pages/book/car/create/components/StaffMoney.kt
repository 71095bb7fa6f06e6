/*
 * Shows a tappable "internal note" row with a bill's staff floor price in 万元 and, when allowed,
 * opens a custom numeric keyboard to edit it. StaffMoney keeps the text being edited in remembered
 * state, shows it through StaffMoneyContent, and routes every keyboard input and confirm through
 * applyStaffMoney. applyStaffMoney truncates the text, converts it to a clamped integer price, and
 * reports text, price and price string through onStaffMoneyInput only when something differs. A
 * per-session flag, cleared when the keyboard opens and set by applyStaffMoney, makes the hide
 * callback fire onModified at most once per session that changed a value. By default, values are
 * read from and written to the bill of the BillService passed in.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.getDisplayService

import java.math.BigDecimal
import java.math.RoundingMode

@Composable
fun StaffMoney(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    // 当前账本内部备注（底价）
    staffMoney: String = billService.bill.staffMoney,
    // 是否展示编辑内容
    showContent: Boolean = true,
    // 基础信息编辑权限
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    // 基础编辑权限
    canModifyInfo: Boolean = billService.canModifyInfo(),
    // 账本概览权限
    overviewAuth: Boolean = billService.overviewAuth(),
    // 输入得到的新内部备注，默认写入账本模型
    onStaffMoneyInput: (String, Int, String) -> Unit = { value, price, saleMoney ->
        billService.bill.staffMoney = value
        billService.bill.staffPrice = price
        billService.bill.staffSaleMoney = saleMoney
    },
    // 键盘关闭且本次编辑有变更时的联动回调
    onModified: () -> Unit = {},
    // 无权限时的回调
    onPermissionDenied: () -> Unit = {
        billService.showReadonlyTip()
    },
) {
    // The onClick lambda and the keyboard options are built once by remember, so they read
    // callbacks through these holders; otherwise an open keyboard would keep calling the callbacks
    // from the first composition after the parent passes new ones.
    val currentOnStaffMoneyInput = rememberUpdatedState(onStaffMoneyInput)
    val currentOnModified = rememberUpdatedState(onModified)
    val currentOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // 自定义键盘控制器
    val keyboardController = remember { KeyboardCustomController() }
    // 记录弹窗实时编辑状态
    val staffMoneyState = remember { mutableStateOf(staffMoney) }
    // Tracks whether the keyboard is showing, so the sync effect below does not overwrite text
    // while the user is typing.
    var staffMoneyKeyboardVisible by remember { mutableStateOf(false) }
    // Kept as a MutableState object because applyStaffMoney, a plain function outside composition,
    // must set it; the delegate on the next line is only for reading and writing here.
    val valueChangedDuringSessionState = remember { mutableStateOf(false) }
    var valueChangedDuringSession by valueChangedDuringSessionState
    // 完整编辑权限不足时点击不打开键盘，改为触发无权限回调
    val fullEditableGranted = canModifyInfo && canModifyBasicInfo && overviewAuth
    // Missing any one of the three permissions turns a tap into the permission-denied callback
    // instead of opening the keyboard.
    val disabled = !fullEditableGranted

    // 外部传入的内部备注变化后，若当前键盘未打开则同步到组件内的编辑值
    LaunchedEffect(staffMoney) {
        // The effect reruns only when staffMoney changes, so an outside change that arrives while
        // the keyboard is open is skipped and is not applied later when it closes.
        if (!staffMoneyKeyboardVisible) {
            staffMoneyState.value = staffMoney
        }
    }

    // 内部备注内容仅在展示时打开自定义键盘
    val onClick = remember(
        showContent,
        disabled,
        keyboardController,
        currentOnPermissionDenied,
        staffMoneyState,
        billService,
        currentOnStaffMoneyInput,
        currentOnModified
    ) {
        {
            // With showContent false the tap does nothing; the row's clickable is also disabled in
            // that case.
            if (showContent) {
                if (disabled) {
                    currentOnPermissionDenied.value()
                } else {
                    // maxlength and fixed use the same constants as limitStaffMoneyInput, so the
                    // keyboard's limits and the truncation in applyStaffMoney agree; onInput hands
                    // the truncated text back to the keyboard.
                    keyboardController.open(
                        KeyboardCustomOptions(
                            type = KeyboardCustomPanelType.NUMX,
                            defaultValue = staffMoneyState.value,
                            maxlength = STAFF_MONEY_MAX_LENGTH,
                            title = "账本内部底价",
                            unit = "万元",
                            fixed = STAFF_MONEY_DECIMAL_LENGTH,
                            onInput = { rawValue ->
                                val limitedValue = applyStaffMoney(
                                    service = billService,
                                    staffMoneyState = staffMoneyState,
                                    onStaffMoneyInput = currentOnStaffMoneyInput,
                                    valueChangedDuringSession = valueChangedDuringSessionState,
                                    value = rawValue
                                )
                                limitedValue
                            },
                            onConfirm = { rawValue ->
                                applyStaffMoney(
                                    service = billService,
                                    staffMoneyState = staffMoneyState,
                                    onStaffMoneyInput = currentOnStaffMoneyInput,
                                    valueChangedDuringSession = valueChangedDuringSessionState,
                                    value = rawValue
                                )
                            },
                            onShowOrHide = { visible ->
                                staffMoneyKeyboardVisible = visible
                                if (visible) {
                                    // Opening starts a new session, so only edits made in this
                                    // session count toward onModified.
                                    valueChangedDuringSession = false
                                } else if (valueChangedDuringSession) {
                                    // The flag is cleared before calling onModified, so a second
                                    // hide event without new edits does not fire it again.
                                    valueChangedDuringSession = false
                                    currentOnModified.value()
                                }
                            },
                        )
                    )
                }
            }
        }
    }

    // 整行作为点击入口，金额单位为万元
    StaffMoneyContent(
        modifier = modifier,
        staffMoney = staffMoneyState.value,
        showContent = showContent,
        onClick = onClick,
    )

    // 渲染自定义键盘面板
    KeyboardCustom(
        controller = keyboardController,
    )
}

/**
 * Shared by onInput and onConfirm, so confirming text already applied by onInput finds no change
 * and triggers nothing twice.
 */
private fun applyStaffMoney(
    service: BillService,
    staffMoneyState: MutableState<String>,
    onStaffMoneyInput: State<(String, Int, String) -> Unit>,
    valueChangedDuringSession: MutableState<Boolean>,
    value: String,
): String {
    val nextStaffMoney = limitStaffMoneyInput(value.trim())
    val nextStaffPrice = staffMoneyToStaffPrice(nextStaffMoney)
    val nextStaffSaleMoney = nextStaffPrice.toString()
    // Compares the new text with the local state, and the new price fields with what the bill
    // currently stores; identical input skips the callback, markModified and the session flag.
    val hasChanged = staffMoneyState.value != nextStaffMoney ||
        service.bill.staffPrice != nextStaffPrice ||
        service.bill.staffSaleMoney != nextStaffSaleMoney
    // Local state is always set to the truncated text, so the displayed value matches what the
    // keyboard shows even when nothing is reported.
    staffMoneyState.value = nextStaffMoney
    if (hasChanged) {
        onStaffMoneyInput.value(nextStaffMoney, nextStaffPrice, nextStaffSaleMoney)
        service.markModified()
        valueChangedDuringSession.value = true
    }
    return nextStaffMoney
}

/**
 * The 9-character cap counts the dot and decimals; for example "12.345678" has its dot at index 2,
 * giving a limit of 2 + 4 + 1 = 7 and the result "12.3456", while "1234567890" becomes
 * "123456789".
 */
private fun limitStaffMoneyInput(value: String): String {
    val trimmedValue = value.trim()
    val maxLengthText = trimmedValue.take(STAFF_MONEY_MAX_LENGTH)
    val decimalIndex = maxLengthText.indexOf('.')
    if (decimalIndex < 0) {
        return maxLengthText
    }

    val maxTextLength = decimalIndex + STAFF_MONEY_DECIMAL_LENGTH + 1
    return if (maxLengthText.length > maxTextLength) maxLengthText.take(maxTextLength) else maxLengthText
}

/**
 * Converts 万元 text to a whole number by multiplying by 10000, for example "0.5" gives 5000 and
 * "12.3456" gives 123456; empty or non-numeric text counts as zero. Because input is cut to 4
 * decimals, HALF_UP rounding only matters for callers that skip that truncation.
 */
private fun staffMoneyToStaffPrice(value: String): Int {
    val staffMoneyAmount = value.trim().toBigDecimalOrNull() ?: BigDecimal.ZERO
    val staffPrice = staffMoneyAmount.multiply(BigDecimal(10000)).setScale(0, RoundingMode.HALF_UP)
    return coerceStaffMoneyPrice(staffPrice)
}

/**
 * Zero or negative amounts such as "-3" (-30000) become 0. Anything at or above Int.MAX_VALUE is
 * capped there: "999999999" gives 9999999990000, which becomes 2147483647, so amounts above
 * 214748.3647 万元 all store the same price.
 */
private fun coerceStaffMoneyPrice(staffPrice: BigDecimal): Int {
    if (staffPrice <= BigDecimal.ZERO) {
        return 0
    }
    if (staffPrice >= BigDecimal(Integer.MAX_VALUE)) {
        return Integer.MAX_VALUE
    }
    return staffPrice.toInt()
}

/**
 * Four decimals matches the factor of 10000, so any truncated amount maps to a whole integer price
 * without rounding.
 */
private const val STAFF_MONEY_DECIMAL_LENGTH = 4
private const val STAFF_MONEY_MAX_LENGTH = 9

/**
 * Draws the full-width row: fixed labels on the left and, when showContent is true, the
 * floor-price label and amount or placeholder on the right.
 */
@Composable
private fun StaffMoneyContent(
    modifier: Modifier,
    // 内部备注金额
    staffMoney: String,
    // 是否展示金额内容并允许点击
    showContent: Boolean,
    // 当用户点击整个条目时触发
    onClick: () -> Unit,
) {
    // With indication = null there is no ripple, so the pressed state collected from this source
    // is the only tap feedback, shown by swapping the row background colour.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    // Whitespace-only text counts as empty and shows the grey placeholder instead of a bold red
    // amount.
    val hasStaffMoney = staffMoney.isNotBlank()
    // Minimum height uses the same getFontSize call as the text sizes below, so row height and
    // text scale together.
    val rowMinHeight = getDisplayService().getFontSize(40f).dp

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(COLOR_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = rowMinHeight)
                .background(colorResource(if (isPressed) COLOR_PRESSED else COLOR_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = showContent,
                    onClick = onClick,
                )
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.heightIn(min = rowMinHeight),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = "内部备注",
                    color = colorResource(COLOR_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = CompactTextStyle,
                )
                Text(
                    text = "(仅账本内成员可见)",
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(COLOR_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = CompactTextStyle,
                )
            }
            // When the content is hidden, only the labels and a 15dp trailing gap are drawn, and
            // the row is not clickable.
            if (showContent) {
                // 内部备注文本，外部传入空值时展示占位文案
                val staffMoneyText = if (hasStaffMoney) "${staffMoney}万元" else "请输入"
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = rowMinHeight),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Takes up the free width so the label and amount sit against the right edge.
                    Spacer(
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = "账本内部底价",
                        modifier = Modifier.padding(end = 4.dp),
                        color = colorResource(COLOR_A9A9A9),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Normal,
                        style = CompactTextStyle,
                    )
                    Text(
                        text = staffMoneyText,
                        color = colorResource(if (hasStaffMoney) COLOR_C40000 else COLOR_A9A9A9),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = if (hasStaffMoney) FontWeight.Bold else FontWeight.Normal,
                        style = CompactTextStyle,
                    )
                    Spacer(
                        modifier = Modifier.width(15.dp),
                    )
                }
            } else {
                Spacer(
                    modifier = Modifier.width(15.dp),
                )
            }
        }
    }
}

/**
 * Turning off includeFontPadding removes Android's extra top and bottom font padding, so the two
 * stacked labels and the right-side texts fit the row's minimum height tightly.
 */
private val CompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(
        includeFontPadding = false,
    )
)

/**
 * Colour resource ids, resolved with colorResource during composition.
 */
private val COLOR_FFFFFF = R.color.color_FFFFFF
private val COLOR_PRESSED = R.color.color_pressed
private val COLOR_000000 = R.color.color_000000
private val COLOR_C4C4C4 = R.color.color_C4C4C4
private val COLOR_A9A9A9 = R.color.color_A9A9A9
private val COLOR_C40000 = R.color.color_C40000
