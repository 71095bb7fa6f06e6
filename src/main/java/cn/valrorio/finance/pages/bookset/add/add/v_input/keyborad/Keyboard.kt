/*
 * Renders a bottom amount-entry keypad for bookkeeping entries and turns key presses into a
 * checked decimal amount string. The route form reads a parameter map, and it, the full form with
 * paired callbacks and the short form all end in AmountKeyboard, which owns the visibility flag
 * and the text being edited. Each key press runs through getNextKeyboardValue and
 * checkAmountInput, and the result goes out through onInput and onDollarInput. Confirming runs
 * normalizeAmountText and toFixedAmountText before it emits a two-decimal string, and an optional
 * controller lets outside code open or close the panel.
 */
package cn.valrorio.finance.pages.bookset.add.add.v_input.keyborad

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.CustomKeyboardPanel
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.finance.R
import java.util.Locale

// 路由入口：从参数中读取金额、借贷方向和显示状态。
@Composable
fun Keyborad(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // The same flag feeds both initiallyVisible and visible, so a route opened with show = true
    // keeps the panel up through the parent-controlled path. "isJie" defaults to true when it is
    // absent or unreadable, and "value" becomes "" unless it is a string, number or boolean.
    val show = params["show"].asBoolean(false)
    Keyborad(
        value = params["value"].asString(),
        isJie = params["isJie"].asBoolean(true),
        initiallyVisible = show,
        visible = show
    )
}

// 金额键盘入口，参数原样交给 AmountKeyboard。
@Composable
fun Keyborad(
    value: String,
    isJie: Boolean = true,
    controller: KeyboradController? = null,
    initiallyVisible: Boolean = false,
    visible: Boolean = initiallyVisible,
    onInput: (value: String) -> Unit = {},
    onDollarInput: (value: String) -> Unit = {},
    onConfirm: () -> Unit = {},
    onDollarConfirm: () -> Unit = {},
    onShow: (isShow: Boolean) -> Unit = {},
    onDollarShow: (isShow: Boolean) -> Unit = {}
) {
    // Arguments are positional and must follow AmountKeyboard's parameter order exactly, because
    // the callbacks share function types and a swapped pair would still compile.
    AmountKeyboard(
        value,
        isJie,
        controller,
        initiallyVisible,
        visible,
        onInput,
        onDollarInput,
        onConfirm,
        onDollarConfirm,
        onShow,
        onDollarShow
    )
}

// 简化入口：只提供 onInput / onConfirm / onShow 回调。
@Composable
fun Keyboard(
    value: String,
    isJie: Boolean = true,
    controller: KeyboradController? = null,
    initiallyVisible: Boolean = false,
    visible: Boolean = initiallyVisible,
    onInput: (value: String) -> Unit = {},
    onConfirm: () -> Unit = {},
    onShow: (isShow: Boolean) -> Unit = {}
) {
    // The dollar-prefixed callbacks stay at their no-op defaults here, so callers of this form
    // receive each event only once.
    Keyborad(
        value,
        isJie,
        controller,
        initiallyVisible,
        visible,
        onInput = onInput,
        onConfirm = onConfirm,
        onShow = onShow
    )
}

// 金额键盘实现：维护显示状态和当前金额，并同时通知普通回调和 $ 前缀回调。
@Composable
private fun AmountKeyboard(
    value: String,
    isJie: Boolean,
    controller: KeyboradController?,
    initiallyVisible: Boolean,
    visible: Boolean,
    onInput: (value: String) -> Unit,
    onDollarInput: (value: String) -> Unit,
    onConfirm: () -> Unit,
    onDollarConfirm: () -> Unit,
    onShow: (isShow: Boolean) -> Unit,
    onDollarShow: (isShow: Boolean) -> Unit
) {
    // 是否显示键盘
    var localVisible by remember { mutableStateOf(false) }
    // 当前键盘金额
    var currentValue by remember { mutableStateOf(value) }
    // 当前外部传入金额
    val latestValue by rememberUpdatedState(value)
    // 最终是否显示键盘：父组件控制或键盘内部控制
    val showKeyboard = visible || localVisible

    // Each emit helper passes one event to the plain callback and then to the dollar-prefixed one,
    // so both listeners see identical values in that order.
    fun emitInput(inputValue: String) {
        onInput(inputValue)
        onDollarInput(inputValue)
    }

    fun emitConfirm() {
        onConfirm()
        onDollarConfirm()
    }

    fun emitShow(isShow: Boolean) {
        onShow(isShow)
        onDollarShow(isShow)
    }

    // 显示键盘：隐藏系统键盘，更新初始金额，并通知父页面显示状态。
    fun show(initialValue: String?) {
        Uni.hideKeyboard()
        // A null argument falls back to latestValue. It is read through rememberUpdatedState, so
        // the lambda stored in the controller sees the parent's newest value rather than the one
        // from the composition that installed it.
        currentValue = initialValue ?: latestValue
        localVisible = true
        emitShow(true)
    }

    // 隐藏键盘，并通知父页面隐藏状态。
    fun hide() {
        // Only the internal flag is cleared. While the parent still passes visible = true,
        // showKeyboard stays true and the panel remains on screen even though onShow(false) has
        // been sent.
        localVisible = false
        emitShow(false)
    }

    // 确认：标准化金额，以两位小数回传父页面，然后隐藏键盘。
    fun confirm() {
        // Normalizing first means the text kept is, for example, "12" for an input of "12.", while
        // the emitted value is the formatted "12.00". An empty amount emits "". The confirm
        // callbacks run after the final input, and then the panel hides.
        currentValue = normalizeAmountText(currentValue)
        emitInput(toFixedAmountText(currentValue))
        emitConfirm()
        hide()
    }

    fun inputKey(key: String) {
        // A null result means the key was rejected, so the text does not change and no input event
        // fires. A returned string equal to the old one, as at the length cap or for del on empty
        // text, is still emitted.
        val nextValue = getNextKeyboardValue(currentValue, key) ?: return
        currentValue = nextValue
        emitInput(nextValue)
    }

    DisposableEffect(controller) {
        // The controller's show and hide properties are assigned again whenever a different
        // controller instance is passed. On dispose they become no-ops, so a controller that
        // outlives this composable no longer writes into its state.
        controller?.show = { initialValue -> show(initialValue) }
        controller?.hide = { hide() }

        onDispose {
            controller?.show = { }
            controller?.hide = { }
        }
    }

    // This runs on each change of showKeyboard but acts only on the switch to shown. It is the
    // only path where a parent-driven visible = true hides the system keyboard and reports
    // onShow(true). After a controller show() the flag flip also lands here, so onShow(true) is
    // emitted a second time.
    LaunchedEffect(showKeyboard) {
        if (showKeyboard) {
            Uni.hideKeyboard()
            emitShow(true)
        }
    }

    // The edited text is reset from the parent whenever value or visible changes while the panel
    // is shown. For example, a parent that echoes onInput back into value keeps currentValue equal
    // to it. While the panel is hidden, parent changes are ignored until show() copies a value in.
    LaunchedEffect(value, visible) {
        if (showKeyboard) {
            currentValue = value
        }
    }

    CustomKeyboardPanel(
        visible = showKeyboard,
        panelHeight = 300.dp
    ) {
        // Both the collapse arrow and the confirm key call confirm(), so closing the panel also
        // normalizes and emits the amount.
        AmountKeyboardPanel(
            currentValue = currentValue,
            isJie = isJie,
            onClose = { confirm() },
            onKey = { key -> inputKey(key) },
            onConfirm = { confirm() }
        )
    }
}

/**
 * 金额键盘面板：顶部是金额展示和收起按钮，
 * 下方左侧三列数字区，右侧删除、清空、确定。
 */
@Composable
private fun AmountKeyboardPanel(
    currentValue: String,
    isJie: Boolean,
    onClose: () -> Unit,
    onKey: (String) -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 是否深色模式
    val isDarkMode by displayService.isDarkMode().collectAsState()
    // Dark mode picks the drawables with the light suffix, and light mode picks the ones with the
    // dark suffix.
    val closeIcon = if (isDarkMode) {
        R.drawable.keyboard_arrowdown_light
    } else {
        R.drawable.keyboard_arrowdown_dark
    }
    val deleteIcon = if (isDarkMode) {
        R.drawable.keyboard_del_light
    } else {
        R.drawable.keyboard_del_dark
    }
    // 底部安全区留白
    val bottomInset = 5.dp + customKeyboardSafeAreaBottom()
    // 键盘背景色
    val panelBackground = colorResource(R.color.color_DCDCDC)
    // 默认按钮背景
    val keyBackground = colorResource(R.color.color_FFFFFF)
    // 按钮按下背景
    val keyPressedBackground = colorResource(R.color.color_F0F0F0)
    // 键盘数字文字颜色
    val amountTextColor = colorResource(R.color.color_272727)
    // 借方颜色
    val jieColor = colorResource(R.color.color_279F45)
    // 贷方颜色
    val daiColor = colorResource(R.color.color_C40000)
    // 确认按钮背景
    val confirmBackground = colorResource(R.color.color_C40000)
    // 确认按钮按下背景色
    val confirmPressedBackground = colorResource(R.color.color_AE0000)
    // 确认按钮文字颜色
    val confirmTextColor = colorResource(R.color.color_keyboard_confirm_text)

    // Padding is 4% of maxWidth and the gap is 1.2%, each clamped. At 360dp wide the padding is
    // 14.4dp and the gap of 4.32dp is raised to 6dp. At 600dp the padding of 24dp is cut to 20dp.
    // With a 6dp gap, keyboardHeight is 220 + 18 dp plus the inset.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(panelBackground)
    ) {
        // 键盘水平边距不超过 20dp，最小不小于 12dp
        val horizontalPadding = bounded(maxWidth * 0.04f, 12.dp, 20.dp)
        // 键盘区域按钮间隙不超过 12dp，最小不小于 6dp
        val keyGap = bounded(maxWidth * 0.012f, 6.dp, 12.dp)
        // 顶部输入行高度
        val topRowHeight = 62.dp
        // 普通按钮高度
        val keyHeight = 55.dp
        // 数字区总高度：四行按键、间隙和底部留白
        val keyboardHeight = keyHeight * 4 + keyGap * 3 + bottomInset

        // 键盘主体列：上方是金额和关闭行，下方是数字和右侧操作列。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(panelBackground)
        ) {
            // The top row uses the same 3:1 weights, padding and gap as the key area below, so the
            // amount box sits over the digit grid and the arrow sits over the action column. Its
            // inner boxes are 42dp tall, leaving 10dp above and below in the 62dp row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(topRowHeight)
                    .background(panelBackground)
                    .padding(horizontal = horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(keyGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(3f)
                        .height(topRowHeight - 20.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(keyBackground)
                        .padding(start = 10.dp, end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label and the amount colour both follow isJie, using jieColor or
                    // daiColor.
                    Text(
                        text = if (isJie) "借方" else "贷方",
                        color = amountTextColor,
                        fontSize = displayService.getFontSize(15f).sp,
                        maxLines = 1
                    )
                    // The amount is kept to one line with an ellipsis, so a long amount or a large
                    // font scale truncates it instead of making the row taller.
                    Text(
                        text = currentValue,
                        modifier = Modifier.padding(start = 5.dp),
                        color = if (isJie) jieColor else daiColor,
                        fontSize = displayService.getFontSize(24f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                KeyboardIconButton(
                    iconRes = closeIcon,
                    iconSize = 15.dp,
                    normalBackground = Color.Transparent,
                    pressedBackground = keyPressedBackground,
                    modifier = Modifier
                        .weight(1f)
                        .height(topRowHeight - 20.dp),
                    onClick = onClose
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(keyboardHeight)
                    .background(panelBackground)
                    .padding(horizontal = horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(keyGap),
                verticalAlignment = Alignment.Top
            ) {
                // 数字区：三列数字键，下方留出底部安全距离。
                Column(
                    modifier = Modifier
                        .weight(3f)
                        .height(keyboardHeight),
                    verticalArrangement = Arrangement.spacedBy(keyGap)
                ) {
                    // chunked(3) splits the 12 keys into four rows of three, with ".", "0" and "-"
                    // in the bottom row. keyboardHeight assumes exactly four rows, so changing the
                    // list length breaks that sizing.
                    KeyboardKeys.chunked(3).forEach { rowKeys ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(keyHeight),
                            horizontalArrangement = Arrangement.spacedBy(keyGap),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The dot key shows a middle dot in a larger bold font, but it still
                            // sends "." to onKey, which is the value the validator matches.
                            rowKeys.forEach { key ->
                                AmountKeyboardKey(
                                    label = if (key == ".") "·" else key,
                                    keyBackground = keyBackground,
                                    keyPressedBackground = keyPressedBackground,
                                    amountTextColor = amountTextColor,
                                    isDot = key == ".",
                                    modifier = Modifier
                                        .weight(1f),
                                    onClick = { onKey(key) }
                                )
                            }
                        }
                    }
                    // The trailing spacer keeps the panel colour under the keys across the
                    // safe-area inset.
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(bottomInset)
                            .background(panelBackground)
                    )
                }

                // 操作列：高度跟左侧数字区一致。
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(keyboardHeight),
                    verticalArrangement = Arrangement.spacedBy(keyGap)
                ) {
                    // Delete and clear send the literal commands "del" and "clear".
                    // getNextKeyboardValue handles these before the length cap, so they still work
                    // on a full 12-character value.
                    KeyboardIconButton(
                        iconRes = deleteIcon,
                        iconSize = 25.dp,
                        normalBackground = keyBackground,
                        pressedBackground = keyPressedBackground,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(keyHeight),
                        onClick = { onKey("del") }
                    )
                    AmountKeyboardTextKey(
                        label = "清空",
                        keyBackground = keyBackground,
                        keyPressedBackground = keyPressedBackground,
                        textColor = amountTextColor,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(keyHeight),
                        onClick = { onKey("clear") }
                    )
                    // The height is two keys plus one gap, so the confirm key spans the space of
                    // the last two digit rows.
                    AmountKeyboardTextKey(
                        label = "确定",
                        keyBackground = confirmBackground,
                        keyPressedBackground = confirmPressedBackground,
                        textColor = confirmTextColor,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(keyHeight * 2 + keyGap),
                        bold = true,
                        onClick = onConfirm
                    )
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(bottomInset)
                            .background(panelBackground)
                    )
                }
            }
        }
    }
}

/**
 * Each digit key is fixed at 55dp after the caller's modifier, which is the same value as
 * keyHeight in the panel, so the two must change together.
 */
@Composable
// 普通数字键样式，按下时切换为按下背景色。
private fun AmountKeyboardKey(
    label: String,
    keyBackground: Color,
    keyPressedBackground: Color,
    amountTextColor: Color,
    isDot: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableKeyboardBox(
        modifier = modifier.height(55.dp),
        normalBackground = keyBackground,
        pressedBackground = keyPressedBackground,
        onClick = onClick
    ) {
        Text(
            text = label,
            color = amountTextColor,
            fontSize = displayService.getFontSize(if (isDot) 26f else 20f).sp,
            fontWeight = if (isDot) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
// 右侧文字按钮样式，覆盖清空按钮和确定按钮。
private fun AmountKeyboardTextKey(
    label: String,
    keyBackground: Color,
    keyPressedBackground: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    onClick: () -> Unit
) {
    PressableKeyboardBox(
        modifier = modifier,
        normalBackground = keyBackground,
        pressedBackground = keyPressedBackground,
        onClick = onClick
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = displayService.getFontSize(18f).sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
// 图标按钮样式，用于删除和收起按钮。
private fun KeyboardIconButton(
    iconRes: Int,
    iconSize: Dp,
    normalBackground: Color,
    pressedBackground: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableKeyboardBox(
        modifier = modifier,
        normalBackground = normalBackground,
        pressedBackground = pressedBackground,
        onClick = onClick
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize)
        )
    }
}

@Composable
// 可点击按键底座，统一处理圆角、背景和居中样式。
private fun PressableKeyboardBox(
    modifier: Modifier,
    normalBackground: Color,
    pressedBackground: Color,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // The same interaction source is passed to clickable, so its press events drive isPressed and
    // the background swap. indication = null removes the default ripple, leaving the colour swap
    // as the only press feedback. clip comes before background, so the fill takes the 5dp rounded
    // shape.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(if (isPressed) pressedBackground else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * 根据按键输入计算下一个金额字符串。
 *
 * 这里集中处理“小数点、负号、删除、清空、最大长度和最大金额”规则；
 * 返回 null 表示这次按键不满足输入规则。
 */
private fun getNextKeyboardValue(currentValue: String, key: String): String? {
    var nextValue = currentValue

    // 负号只能出现在最前面，已经存在或输入后长度大于 1 都不允许继续输入。
    if (key == "-") {
        // A lone "0" counts as empty, so typing "-" replaces it: "0" plus "-" gives "-". Any other
        // non-empty text rejects the minus, so it can only be the first character.
        if (nextValue == "0") {
            nextValue = ""
        }
        if (nextValue.isNotEmpty()) {
            return null
        }
        if (nextValue.contains("-")) {
            return null
        }
    }

    // 小数点不能重复，也不能单独出现或跟在负号后面。
    if (key == ".") {
        // Rejecting "." on empty text means an amount cannot start with a dot, while "0" then "."
        // gives "0.". After "-", a digit must come first; for example "-", "5", "." gives "-5.".
        if (nextValue == "-") {
            return null
        }
        if (nextValue.contains(".")) {
            return null
        }
        if (nextValue.isEmpty()) {
            return null
        }
    }

    // 已经是 0 时不再追加 0。
    if (key == "0" && nextValue == "0") {
        return null
    }

    // Delete on "-1" clears to "" instead of leaving a bare "-". Other values lose their last
    // character, and empty text stays empty.
    if (key == "del") {
        return when {
            nextValue.isEmpty() -> nextValue
            nextValue == "-1" -> ""
            else -> nextValue.dropLast(1)
        }
    }

    if (key == "clear") {
        return ""
    }

    // 达到 12 位上限后不再拼接。
    if (nextValue.length >= MAX_LENGTH) {
        // At the cap the unchanged string is returned, not null, so inputKey still emits it.
        // MAX_LENGTH counts "-" and "." as characters; for example "-123456789.5" is already 12
        // long.
        return nextValue
    }

    // Only digit, "-" and "." keys reach this point, after passing the checks above.
    return checkAmountInput(nextValue + key)
}

/**
 * 校验拼接后的金额是否合法，超过两位小数或最大金额时移除最后一个字符。
 */
private fun checkAmountInput(value: String): String {
    var nextValue = value

    val dotIndex = nextValue.indexOf('.')
    // This handles more than two decimals: "1.23" plus "4" gives "1.234", a toast is shown and
    // "1.23" is returned. The early return skips the amount check, which the shortened value had
    // already passed.
    if (dotIndex != -1 && nextValue.substring(dotIndex + 1).length > 2) {
        Uni.showToast("最多精确到小数点后2位数")
        return nextValue.dropLast(1)
    }

    // A bare "-" does not parse, so it passes through unchanged. For example, "999999999" plus "9"
    // gives 9999999999, which is above MAX_AMOUNT (999999999.99), so the toast shows and
    // "999999999" is kept. Negative amounts are never above the limit.
    val amount = nextValue.toDoubleOrNull()
    if (amount != null && amount > MAX_AMOUNT) {
        Uni.showToast("金额太大啦，以元为单位")
        nextValue = nextValue.dropLast(1)
    }

    return nextValue
}

/**
 * 确认时标准化金额文本：去掉单独的小数点或负号，补齐前导 0，去掉末尾小数点。
 */
private fun normalizeAmountText(value: String): String {
    var nextValue = value

    // The checks run in order, each on the result of the one before. "." or "-" becomes "", and
    // ".0" or "-0" becomes "0". A leading dot gains a zero (".5" becomes "0.5"), and a trailing
    // dot is dropped ("12." becomes "12", "-5." becomes "-5").
    if (nextValue == "." || nextValue == "-") {
        nextValue = ""
    }
    if (nextValue == ".0" || nextValue == "-0") {
        nextValue = "0"
    }
    if (nextValue.startsWith(".")) {
        nextValue = "0$nextValue"
    }
    if (nextValue.endsWith(".")) {
        nextValue = nextValue.dropLast(1)
    }

    return nextValue
}

// 格式化为两位小数，无法解析时返回空字符串。
private fun toFixedAmountText(value: String): String {
    if (value.isEmpty()) {
        return ""
    }

    val number = value.toDoubleOrNull()
    if (number != null) {
        // Locale.US keeps "." as the decimal separator whatever the device locale. "%.2f" rounds
        // and pads, so "3.5" becomes "3.50" and "12" becomes "12.00".
        return "%.2f".format(Locale.US, number)
    }

    return ""
}

/**
 * 金额输入最大长度。
 */
private const val MAX_LENGTH = 12

/**
 * 最大金额，超过时删除最后一个字符。
 */
private const val MAX_AMOUNT = 9.9999999999e8

// 数字区按键，按三列排列。
private val KeyboardKeys = listOf(
    "1",
    "2",
    "3",
    "4",
    "5",
    "6",
    "7",
    "8",
    "9",
    ".",
    "0",
    "-"
)

/**
 * The value is clamped to the range from min to max. min is checked first, so if min is greater
 * than max the result is min.
 */
private fun bounded(value: Dp, min: Dp, max: Dp): Dp {
    return if (value < min) min else if (value > max) max else value
}

/**
 * Numbers and booleans map to their toString text, so 12 gives "12" and true gives "true". null
 * and any other type give "".
 */
private fun Any?.asString(): String {
    return when (this) {
        null -> ""
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> ""
    }
}

/**
 * Numbers are truncated with toInt before the zero test, so 0.5 reads as false and 2 reads as
 * true. Only the exact strings "true" and "1" count as true, any other string is false, and null
 * or any other type returns the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> this == "true" || this == "1"
        else -> default
    }
}
