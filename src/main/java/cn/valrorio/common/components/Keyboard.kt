package cn.valrorio.common.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 键盘：以 [KeyboardOptions] 打开的 [KeyboardCustom]。
 */
@Composable
fun Keyboard(controller: KeyboardController = remember { KeyboardController() }) {
    val customController = remember { KeyboardCustomController() }
    controller.open = { options -> customController.open(options.toKeyboardCustomOptions()) }
    controller.close = { customController.close() }
    KeyboardCustom(customController)
}

/**
 * The two option types hold the same fields; the mask and dialog settings of [KeyboardOptions]
 * have no counterpart in the custom keyboard.
 */
internal fun KeyboardOptions.toKeyboardCustomOptions(): KeyboardCustomOptions = KeyboardCustomOptions(
    type = KeyboardCustomPanelType.valueOf(type.name),
    inputType = KeyboardCustomInputType.valueOf(inputType.name),
    title = title,
    defaultValue = defaultValue,
    placeholder = placeholder,
    maxlength = maxlength,
    fixed = fixed,
    minLine = minLine,
    cancelText = cancelText,
    sureText = sureText,
    getNull = getNull,
    autoClose = autoClose,
    autoFocus = autoFocus,
    showMaxTip = showMaxTip,
    tip = tip,
    valueColor = valueColor,
    unit = unit,
    prefix = prefix,
    showX = showX,
    showPoint = showPoint,
    showSub = showSub,
    showFace = showFace,
    disabled = disabled,
    disabledTip = disabledTip,
    suf = suf,
    supportAvoidance = supportAvoidance,
    onInput = onInput,
    onChange = onChange,
    onClose = onClose,
    onShowOrHide = onShowOrHide,
    onConfirm = onConfirm,
)
