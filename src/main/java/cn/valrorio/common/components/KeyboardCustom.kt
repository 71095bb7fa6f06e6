/*
 * Shows a custom input panel, either a text form with one or more lines or a numeric keypad,
 * opened through a controller or by passing initial options. Edits, confirmation and closing are
 * reported through callbacks on the options. Opening copies the options and default value into
 * remembered state. Each keystroke then goes through updateValue, which trims length and decimals
 * and passes the result through onInput before storing it. Confirm and close clean up numeric text
 * first and then apply onInput again. Each instance closes itself on the global close event unless
 * the event carries its own token, and it holds a prompt block while visible.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.R
import cn.valrorio.common.services.audioService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.delay

/**
 * Nothing is drawn until the component is opened, unless initialOptions is given. The controller's
 * open and close are bound to local functions that read and write the remembered state below.
 */
@Composable
fun KeyboardCustom(
    controller: KeyboardCustomController = remember { KeyboardCustomController() },
    initialOptions: KeyboardCustomOptions? = null,
    onVisibleChange: (Boolean) -> Unit = {},
) {
    // visibleState tracks whether the panel is open now. activatedState turns true on the first
    // open and is never reset, so a panel that was opened and then closed differs from one never
    // opened.
    val visibleState = remember { mutableStateOf(value = false) }
    val activatedState = remember { mutableStateOf(value = false) }
    val optionsState = remember { mutableStateOf(value = KeyboardCustomOptions()) }
    val valueState = remember { mutableStateOf(value = "") }
    val focusRequester = remember { FocusRequester() }
    // ownerToken identifies this instance by reference. The global close listener compares against
    // it with !== to skip events whose source is this instance.
    val ownerToken = remember { Any() }

    // Blocking follows visibleState, so the block is held exactly while the panel is open.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner(prefix = "keyboard-custom"),
        blocked = visibleState.value,
        reason = "键盘输入中",
    )

    // Replaces any earlier options and discards the previous value. The field restarts from
    // options.defaultValue on every open, even if the panel was already visible.
    fun open(options: KeyboardCustomOptions) {
        notifyBottomPopupOpened(owner = ownerToken)
        optionsState.value = options
        valueState.value = options.defaultValue
        activatedState.value = true
        visibleState.value = true
        onVisibleChange(true)
        options.onShowOrHide?.invoke(true)
    }

    fun close(
        notifyClose: Boolean,
    ) {
        // Closing an already hidden panel does nothing. Repeated close calls from the controller,
        // the global event and autoClose therefore fire the callbacks only once.
        if (visibleState.value == false) return
        // The value is normalised before visibility changes. onClose receives it after onInput,
        // but valueState itself keeps the raw text.
        val closeValue = normalizeKeyboardCustomOutput(rawValue = valueState.value)
        visibleState.value = false
        onVisibleChange(false)
        optionsState.value.onShowOrHide?.invoke(false)
        if (notifyClose) {
            optionsState.value.onClose?.invoke(
                emitInput(
                    options = optionsState,
                    value = closeValue,
                ),
            )
        }
    }

    fun updateValue(
        value: String,
    ) {
        // Truncation uses maxlength clamped at zero, so a negative maxlength empties the field.
        // The tip compares the untruncated length: with maxlength 5, a pasted 7-character string
        // keeps 5 characters and shows the toast.
        val limitedInputValue = value.take(
            n = optionsState.value.maxlength.coerceAtLeast(minimumValue = 0),
        )
        if (value.length > optionsState.value.maxlength.coerceAtLeast(minimumValue = 0)) {
            if (optionsState.value.showMaxTip) {
                Uni.showToast(title = "最多${optionsState.value.maxlength.coerceAtLeast(minimumValue = 0)}个字")
            }
        }
        // Only the DIGIT input type has its decimals cut to fixed places. Other input types keep
        // whatever the length cut left.
        val preparedValue = if (optionsState.value.inputType == KeyboardCustomInputType.DIGIT) {
            limitKeyboardCustomDecimal(
                value = limitedInputValue,
                fixed = optionsState.value.fixed,
            )
        } else {
            limitedInputValue
        }
        // onInput may rewrite the text. Its result, not preparedValue, becomes the stored value
        // and the onChange argument.
        val inputValue = emitInput(
            options = optionsState,
            value = preparedValue,
        )
        valueState.value = inputValue
        optionsState.value.onChange?.invoke(inputValue)
    }

    fun confirm(
        value: String,
    ) {
        // An empty confirm is ignored unless the panel is NUMX or getNull is true. In that case
        // the panel stays open and onConfirm is not called.
        if (optionsState.value.type != KeyboardCustomPanelType.NUMX && optionsState.value.getNull == false && value.isEmpty()) return
        val submitValue = emitInput(
            options = optionsState,
            value = normalizeKeyboardCustomOutput(rawValue = value),
        )
        valueState.value = submitValue
        optionsState.value.onConfirm?.invoke(submitValue)
        // autoClose closes without calling onClose, so onConfirm alone reports the submitted
        // value.
        if (optionsState.value.autoClose) {
            close(notifyClose = false)
        }
    }

    // Reassigned on every recomposition, so the controller always calls functions that see the
    // current parameters such as onVisibleChange.
    controller.open = ::open
    controller.close = { close(notifyClose = false) }

    DisposableEffect(ownerToken) {
        // The effect is keyed on ownerToken, which never changes. The listener is therefore
        // registered once when this instance enters composition and removed when it leaves.
        val subscriptionId = EventUtil.on(
            key = "keyboard.close.global",
        ) { sourceToken ->
            if (sourceToken !== ownerToken) {
                close(notifyClose = false)
            }
        }
        onDispose {
            EventUtil.off(
                key = "keyboard.close.global",
                subscriptionId = subscriptionId,
            )
        }
    }

    // Keyed on initialOptions, so passing a different options object reopens the panel and resets
    // its value to the new defaultValue.
    LaunchedEffect(initialOptions) {
        initialOptions?.let(block = ::open)
    }

    // Focus is requested only for the NORMAL panel with autoFocus. The request waits 120 ms after
    // the panel becomes visible. If visibility, autoFocus or type change meanwhile, the effect
    // restarts and the pending request is dropped.
    LaunchedEffect(visibleState.value, optionsState.value.autoFocus, optionsState.value.type) {
        if (visibleState.value && optionsState.value.type == KeyboardCustomPanelType.NORMAL && optionsState.value.autoFocus) {
            delay(timeMillis = 120L)
            focusRequester.requestFocus()
        }
    }

    // Before the first open, the panel renders from initialOptions with its defaultValue. With
    // neither activation nor initialOptions, the function returns and draws nothing.
    val activeOptions = if (activatedState.value) optionsState.value else initialOptions ?: return
    // Keyboard avoidance inside the 300 dp container applies only to panels opened through the
    // controller. With initialOptions set, the NUMX keypad is drawn directly, whatever
    // visibleState holds.
    val applyKeyboardAvoidance = activatedState.value && initialOptions == null
    val inputValue = if (activatedState.value) {
        valueState.value
    } else {
        activeOptions.defaultValue
    }

    when (activeOptions.type) {
        // Once opened, the panel is drawn only while it is open, as the NUMX panel's container shows it.
        KeyboardCustomPanelType.NORMAL -> if (visibleState.value || !activatedState.value) {
            KeyboardCustomNormalPanel(
                value = inputValue,
                options = activeOptions,
                focusRequester = focusRequester,
                onValueChange = ::updateValue,
                onCancel = {
                    close(notifyClose = true)
                },
                onConfirm = {
                    confirm(value = valueState.value)
                },
            )
        }

        // Unlike the NORMAL panel's cancel button, hiding the keypad closes without calling
        // onClose.
        KeyboardCustomPanelType.NUMX -> {
            if (applyKeyboardAvoidance) {
                CustomKeyboardPanel(
                    visible = visibleState.value,
                    panelHeight = 300.dp,
                    supportAvoidance = activeOptions.supportAvoidance,
                ) {
                    KeyboardCustomNumxPanel(
                        value = inputValue,
                        options = activeOptions,
                        onValueChange = ::updateValue,
                        onHide = {
                            close(notifyClose = false)
                        },
                        onConfirm = ::confirm,
                    )
                }
            } else {
                KeyboardCustomNumxPanel(
                    value = inputValue,
                    options = activeOptions,
                    onValueChange = ::updateValue,
                    onHide = {
                        close(notifyClose = false)
                    },
                    onConfirm = ::confirm,
                )
            }
        }
    }
}

/**
 * Maps options onto NumberKeyboard. The tip falls back to title, suf overrides fixed as the
 * decimal limit, and the OK key is always shown. The confirm label falls back to a fixed label
 * when sureText is null.
 */
@Composable
private fun KeyboardCustomNumxPanel(
    value: String,
    options: KeyboardCustomOptions,
    onValueChange: (String) -> Unit,
    onHide: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    NumberKeyboard(
        tip = options.tip ?: options.title,
        value = value,
        onValueChange = onValueChange,
        showDot = options.showPoint,
        showOk = true,
        allowX = options.showX,
        keepNegativeOne = options.showSub,
        showError = options.showMaxTip,
        unit = options.unit,
        disabledTip = options.disabledTip,
        disableModel = options.disabled,
        maxDecimalPlaces = options.suf ?: options.fixed,
        maxLength = options.maxlength,
        prefix = options.prefix,
        valueColor = options.valueColor,
        sureText = options.sureText ?: "确定",
        onHide = onHide,
        onOk = onConfirm,
    )
}

@Composable
private fun KeyboardCustomNormalPanel(
    value: String,
    options: KeyboardCustomOptions,
    focusRequester: FocusRequester,
    onValueChange: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Colours follow the dark mode flag collected from displayService. Light mode reads colour
    // resources, while dark mode uses fixed values.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val haptics = LocalHapticFeedback.current
    val panelBackground = if (isDarkMode) Color(0xff272727) else colorResource(id = R.color.color_FFFFFF)
    val inputBackground = if (isDarkMode) Color(0xff111111) else colorResource(id = R.color.color_F0F0F0)
    val borderColor = if (isDarkMode) Color(0xff333333) else colorResource(id = R.color.color_DCDCDC)
    val primaryText = if (isDarkMode) Color(0xfff0f0f0) else colorResource(id = R.color.color_272727)
    val placeholderText = if (isDarkMode) Color(0xff8b8b8b) else colorResource(id = R.color.color_A9A9A9)
    val cancelText = if (isDarkMode) Color(0xfff0f0f0) else colorResource(id = R.color.color_606060)
    val safeAreaBottom = customKeyboardSafeAreaBottom()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = panelBackground),
    ) {
        Text(
            text = options.title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    top = 18.dp,
                    end = 15.dp,
                ),
            color = primaryText,
            fontSize = displayService.getFontSize(17.5f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            lineHeight = displayService.getFontSize(19f).sp,
        )

        // Edits go straight to updateValue, and the field shows only the stored result. Characters
        // cut or rewritten there never appear on screen.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    top = 15.dp,
                    end = 15.dp,
                )
                .height(
                    if (options.minLine == 1) {
                        // One line gives 40 dp. Otherwise the height is minLine × 25 + 25 dp, so
                        // minLine 3 gives 100 dp. minLines and maxLines both equal minLine, so the
                        // line count is fixed.
                        40.dp
                    } else {
                        (options.minLine * 25 + 25).dp
                    },
                )
                .focusRequester(focusRequester = focusRequester)
                .background(
                    color = inputBackground,
                    shape = RoundedCornerShape(size = 5.dp),
                )
                .border(
                    width = 0.5.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(size = 5.dp),
                )
                .padding(
                    horizontal = 10.dp,
                    vertical = if (options.minLine == 1) 0.dp else 6.dp,
                ),
            textStyle = TextStyle(
                color = primaryText,
                fontSize = displayService.getFontSize(15f).sp,
            ),
            minLines = options.minLine,
            maxLines = options.minLine,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (options.inputType == KeyboardCustomInputType.NUMBER || options.inputType == KeyboardCustomInputType.DIGIT) {
                    // NUMBER and DIGIT both request a numeric keyboard type. Because
                    // showKeyboardOnFocus is false, autoFocus places the cursor without raising
                    // the system keyboard by itself.
                    KeyboardType.Number
                } else {
                    KeyboardType.Text
                },
                showKeyboardOnFocus = false,
            ),
            cursorBrush = SolidColor(value = Color(0xffc40000)),
        ) { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = if (options.minLine == 1) Alignment.CenterStart else Alignment.TopStart,
            ) {
                // The placeholder is drawn in the same Box beneath the inner field and shows only
                // while the value is empty.
                if (value.isEmpty()) {
                    Text(
                        text = options.placeholder,
                        color = placeholderText,
                        fontSize = displayService.getFontSize(15f).sp,
                    )
                }
                innerTextField()
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
        ) {
            // Each button's height adds the bottom safe-area inset, while its label is padded 14
            // dp from the top. The label therefore stays in the upper part, above the inset.
            Box(
                modifier = Modifier
                    .weight(weight = 1f)
                    .height(height = 48.dp + safeAreaBottom)
                    .border(
                        width = 0.5.dp,
                        color = borderColor,
                    )
                    .clickable {
                        // Cancel maps to close with notifyClose true, so onClose receives the
                        // current value after normalising and onInput.
                        haptics.performKeyFeedback()
                        onCancel()
                    },
                contentAlignment = Alignment.TopCenter,
            ) {
                Text(
                    text = options.cancelText,
                    modifier = Modifier.padding(top = 14.dp),
                    color = cancelText,
                    fontSize = displayService.getFontSize(16f).sp,
                )
            }

            Box(
                modifier = Modifier
                    .weight(weight = 1f)
                    .height(height = 48.dp + safeAreaBottom)
                    .clip(shape = RoundedCornerShape(size = 0.dp))
                    .background(color = Color(0xffc40000))
                    .clickable {
                        haptics.performKeyFeedback()
                        // Confirm submits valueState, not the field's own text. confirm may still
                        // reject it when it is empty.
                        onConfirm()
                    },
                contentAlignment = Alignment.TopCenter,
            ) {
                Text(
                    text = options.sureText ?: "保存",
                    modifier = Modifier.padding(top = 14.dp),
                    color = Color.White,
                    fontSize = displayService.getFontSize(16f).sp,
                )
            }
        }
    }
}

/**
 * Plays the short click sound and then a KeyboardTap haptic. Both buttons of the NORMAL panel call
 * it before running their action.
 */
private fun HapticFeedback.performKeyFeedback() {
    audioService.playShortClickFast()
    performHapticFeedback(hapticFeedbackType = HapticFeedbackType.KeyboardTap)
}

/**
 * Cuts the digits after the first dot to fixed places, clamped at zero, and shows a toast when it
 * cuts. For example, 12.345 with fixed 2 gives 12.34. With fixed 0, 12.5 gives 12. with a trailing
 * dot, which normalisation later drops.
 */
private fun limitKeyboardCustomDecimal(
    value: String,
    fixed: Int,
): String {
    if (value.contains('.') == false) return value
    val decimalLimit = fixed.coerceAtLeast(minimumValue = 0)
    val decimalLength = value.substringAfter(delimiter = '.', missingDelimiterValue = "").length
    if (decimalLength <= decimalLimit) return value
    Uni.showToast("最多精确到小数点后${decimalLimit}位数")
    return "${value.substringBefore('.')}.${value.substringAfter(delimiter = '.').take(n = decimalLimit)}"
}

/**
 * Cleans numeric text on confirm and close. A lone dot or minus becomes empty, and .0 or -0
 * becomes 0. A leading dot gets a 0 prefix (.5 becomes 0.5), and a trailing dot is dropped (12.
 * becomes 12).
 */
private fun normalizeKeyboardCustomOutput(
    rawValue: String,
): String {
    var value = rawValue
    if (value == "." || value == "-") {
        value = ""
    }
    if (value == ".0" || value == "-0") {
        value = "0"
    }
    if (value.startsWith('.')) {
        value = "0$value"
    }
    if (value.endsWith('.')) {
        value = value.dropLast(1)
    }
    val hasThirdParty = value.contains('X') || value.contains('x')
    // Values that parse as numbers are rewritten unless they are 0, 0.0 or 0.00, contain an X, or
    // equal the excluded fixed label. Whole numbers lose their fraction (12.0 becomes 12), and
    // others lose trailing zeros (12.50 becomes 12.5). Text that does not parse is returned
    // unchanged.
    if (value.isNotEmpty() && value != "0" && value != "0.0" && value != "0.00" && hasThirdParty.not() && value != "纯电动") {
        value.toDoubleOrNull()?.let { number ->
            value = if (number % 1.0 == 0.0) {
                number.toLong().toString()
            } else {
                number.toBigDecimal().stripTrailingZeros().toPlainString()
            }
        }
    }
    return value
}

/**
 * Returns onInput's result, or the value itself when onInput is null. Every stored, confirmed and
 * closed value passes through here.
 */
private fun emitInput(
    options: MutableState<KeyboardCustomOptions>,
    value: String,
): String {
    return options.value.onInput?.invoke(value) ?: value
}
