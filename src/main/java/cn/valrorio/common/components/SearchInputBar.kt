/*
 * Renders a single-line search field, an optional tinted icon followed by a BasicTextField, on a
 * rounded background. Typed text lives in local state, is cut to a maximum length and is reported
 * through onTextChange, while a new text argument replaces it. Unless allowAutoFocus is set, a
 * press on the field marks user intent and queues an explicit focus request and keyboard show, and
 * any focus gained without that intent is queued for clearing. lastHandledText holds the last text
 * passed to submit, blur or keyboard-hidden callbacks, so blur and keyboard-hidden fire only when
 * the text differs from it. Flags set inside callbacks are carried out by LaunchedEffects keyed on
 * them.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService

@Composable
fun SearchInputBar(
    modifier: Modifier = Modifier,
    /** 占位文本。*/
    placeholder: String = "",
    /** 输入文本，变化时同步到内部输入状态。*/
    text: String = "",
    /** 左侧图标资源，iconPainter 为空时使用。*/
    icon: Int = R.drawable.search,
    /** 左侧图标 painter，优先于 icon。*/
    iconPainter: Painter? = null,
    /** 左侧图标尺寸。*/
    iconSize: Float = 14f,
    /** 图标区域左内边距。*/
    iconLeft: Float = 10f,
    /** 输入栏最小宽度。*/
    inputBarMinWidth: Float = 120f,
    /** 输入栏高度。*/
    inputBarHeight: Float = 32f,
    /** 输入栏圆角。*/
    inputBarBorderRadius: Float = 32f,
    /** 输入栏背景色。*/
    inputBarBackgroundColor: Color? = null,
    placeholderFontSize: Float = 14f,
    inputFontSize: Float = 14f,
    inputFontWeight: FontWeight = FontWeight.Normal,
    placeholderColor: Color? = null,
    inputColor: Color? = null,
    iconColor: Color? = null,
    inputPaddingLeft: Float = 5f,
    /** 聚焦或有内容时的输入左内边距，为空时使用 inputPaddingLeft。*/
    inputPaddingLeftWhenFocusedOrNotEmpty: Float? = null,
    inputPaddingRight: Float = 10f,
    inputMaxLength: Int = 512 * 1024,
    /** 软键盘回车键类型。*/
    enterKeyType: ImeAction = ImeAction.Search,
    /** 非空时作为输入框的 testTag。*/
    inputId: String = "",
    /** 输入栏尺寸约束，为空时不限制。*/
    inputBarMinHeight: Float? = null,
    inputBarMaxWidth: Float? = null,
    inputBarMaxHeight: Float? = null,
    /** 为 false 时只有用户点击才能聚焦，其他来源的聚焦会被立即清除。*/
    allowAutoFocus: Boolean = false,
    /** 聚焦或有内容时隐藏左侧图标。*/
    hideIconWhenFocusedOrNotEmpty: Boolean = false,
    onTextChange: (String) -> Unit = {},
    onTextFocus: () -> Unit = {},
    onTextSubmit: (String) -> Unit = {},
    /** 失去焦点且文本有未处理的变化时回调。*/
    onTextBlur: (String) -> Unit = {},
    /** 聚焦期间键盘收起且文本有未处理的变化时回调，默认同 onTextBlur。*/
    onKeyboardHidden: (String) -> Unit = onTextBlur
) {
    // innerText is what the field shows. It starts from text, and later text values reach it only
    // through the LaunchedEffect keyed on text.
    val innerText = remember { mutableStateOf(text) }
    // isFocused mirrors the latest onFocusChanged report and drives icon hiding, start padding and
    // keyboard-hidden tracking.
    val isFocused = remember { mutableStateOf(false) }
    // 是否已为本次聚焦回调过 onTextFocus。
    val focusNotified = remember { mutableStateOf(false) }
    // 键盘可见后用键盘收起作为明确退出信号；聚焦瞬间键盘尚未弹出不会构成退出信号。
    val hadImeVisibleWhileFocused = remember { mutableStateOf(false) }
    // A blur or keyboard-hidden callback fires only when innerText differs from this value. For
    // example, after submitting "abc", a blur with "abc" still shown reports nothing.
    val lastHandledText = remember { mutableStateOf(text) }
    // Set by a press and reset on blur, this gates canFocus and tells user focus apart from
    // programmatic focus.
    val userFocusRequested = remember { mutableStateOf(false) }
    // These two flags are set in callbacks and acted on by effects. Each effect resets its flag so
    // that the next true value relaunches it.
    val pendingAutoFocusClear = remember { mutableStateOf(false) }
    val pendingFocusRequest = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // Reading the IME inset here recomposes the bar as the keyboard opens or closes. Any nonzero
    // bottom inset counts as visible.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val isKeyboardVisible = imeBottom > 0

    // 颜色缺省统一来自共享资源。
    val backgroundColor = inputBarBackgroundColor ?: colorResource(R.color.color_F0F0F0)
    val placeholderColorResolved = placeholderColor ?: colorResource(R.color.color_8B8B8B)
    val inputTextColor = inputColor ?: colorResource(R.color.color_272727)
    val iconTintColor = iconColor ?: colorResource(R.color.color_8B8B8B)
    val inputTextSize = displayService.getFontSize(inputFontSize)
    val iconSizeConverted = iconSize
    // A negative limit becomes 0, so with inputMaxLength = -5 every edit is cut to an empty
    // string.
    val maxLength = inputMaxLength.coerceAtLeast(0)

    // The value is cut before it is stored, so with maxLength 3 the input "abcd" is stored and
    // reported as "abc". onTextChange receives the same cut value that the field shows.
    fun updateTextValue(value: String) {
        val resolved = if (value.length > maxLength) {
            value.take(maxLength)
        } else {
            value
        }
        innerText.value = resolved
        onTextChange(resolved)
    }

    // The text is marked handled before the callback. The blur caused by clearFocus right after
    // then finds no difference and does not also fire onTextBlur.
    fun submitAndDismissKeyboard(callback: (String) -> Unit) {
        lastHandledText.value = innerText.value
        callback(innerText.value)
        keyboardController?.hide()
        focusManager.clearFocus(force = true)
    }

    // While focused, the baseline is left alone, so an external change made mid-edit still counts
    // as unhandled at blur. While unfocused, the new text becomes the baseline and triggers no
    // callback.
    LaunchedEffect(text) {
        if (text != innerText.value) {
            innerText.value = text
        }
        if (!isFocused.value) {
            lastHandledText.value = text
        }
    }

    // 用键盘可见过渡区分进入键盘和收起键盘，仅在聚焦期间键盘收起时补一次回调。
    LaunchedEffect(isFocused.value, isKeyboardVisible) {
        // Losing focus resets tracking, so the next focus session starts without a keyboard-seen
        // mark.
        if (!isFocused.value) {
            hadImeVisibleWhileFocused.value = false
            return@LaunchedEffect
        }

        if (isKeyboardVisible) {
            hadImeVisibleWhileFocused.value = true
            return@LaunchedEffect
        }

        // Only a visible-to-hidden transition during focus reaches this point. Focus is kept here:
        // the change is reported, but focus is not cleared.
        if (hadImeVisibleWhileFocused.value) {
            hadImeVisibleWhileFocused.value = false
            if (innerText.value != lastHandledText.value) {
                lastHandledText.value = innerText.value
                onKeyboardHidden(innerText.value)
            }
        }
    }

    // 清除非用户触发的自动聚焦。
    LaunchedEffect(pendingAutoFocusClear.value) {
        // The keyboard is hidden before focus is cleared, and the flag is reset so a later
        // unwanted focus can set it again.
        if (pendingAutoFocusClear.value) {
            keyboardController?.hide()
            focusManager.clearFocus(force = true)
            pendingAutoFocusClear.value = false
        }
    }

    // 用户点击后显式请求焦点并弹出键盘。
    LaunchedEffect(pendingFocusRequest.value) {
        // The flag is reset first so the next press relaunches the effect. userFocusRequested is
        // already true, so canFocus permits the request, and runCatching keeps a failing request
        // from reaching the composition.
        if (pendingFocusRequest.value) {
            pendingFocusRequest.value = false
            runCatching { focusRequester.requestFocus() }
            keyboardController?.show()
        }
    }

    val resolvedPlaceholder = placeholder

    // 同一行图标和输入框。
    val resolvedModifier = modifier
        .widthIn(
            min = inputBarMinWidth.dp,
            max = inputBarMaxWidth?.dp ?: Dp.Unspecified,
        )
        .heightIn(
            min = (inputBarMinHeight)?.dp ?: Dp.Unspecified,
            max = (inputBarMaxHeight)?.dp ?: Dp.Unspecified,
        )
        .fillMaxWidth()
        .height(inputBarHeight.dp)
        .background(backgroundColor, shape = RoundedCornerShape(inputBarBorderRadius.dp))

    // The caller's modifier is applied first, then the width and height bounds, full width,
    // inputBarHeight and the rounded background.
    Row(
        modifier = resolvedModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is shown unless hiding is enabled and the field is focused or non-empty. For
        // example, with hiding on, an unfocused empty field still shows the icon.
        if (!(hideIconWhenFocusedOrNotEmpty && (isFocused.value || innerText.value.isNotEmpty()))) {
            // iconPainter takes precedence over the icon resource id.
            val resolvedIconPainter = iconPainter ?: painterResource(icon)
            Image(
                painter = resolvedIconPainter,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = iconLeft.dp)
                    .size(iconSizeConverted.dp),
                colorFilter = ColorFilter.tint(iconTintColor),
            )
        }
        // onValueChange goes through updateTextValue, so every edit is cut to maxLength and
        // reported.
        BasicTextField(
            value = innerText.value,
            onValueChange = ::updateTextValue,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .then(if (inputId.isNotEmpty()) Modifier.testTag(inputId) else Modifier)
                .focusRequester(focusRequester)
                .focusProperties {
                    // 未允许自动聚焦时，只有用户点击后才可聚焦。
                    canFocus = allowAutoFocus || userFocusRequested.value
                }
                .pointerInput(Unit) {
                    // 在输入框处理点击之前记录用户的聚焦意图。
                    awaitPointerEventScope {
                        // This loops for the field's lifetime and handles each press.
                        // requireUnconsumed = false records a press even if something else already
                        // consumed it.
                        while (true) {
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            // Intent is set before the field gains focus, so canFocus allows that
                            // focus and onFocusChanged treats it as user-driven.
                            userFocusRequested.value = true
                            // With allowAutoFocus, the field's own tap handling focuses it.
                            // Without it, focus is requested explicitly through
                            // pendingFocusRequest.
                            if (!allowAutoFocus) {
                                pendingFocusRequest.value = true
                            }
                        }
                    }
                }
                .onFocusChanged {
                    // isFocused is updated even for an auto-focus that is about to be cleared, so
                    // the icon and padding may briefly show the focused state.
                    isFocused.value = it.isFocused

                    // Unrequested focus is queued for clearing and skips onTextFocus.
                    // focusNotified therefore stays false, and the blur that follows fires no
                    // onTextBlur.
                    if (it.isFocused && !userFocusRequested.value && !allowAutoFocus) {
                        if (!allowAutoFocus) {
                            pendingAutoFocusClear.value = true
                        }
                        return@onFocusChanged
                    }

                    // onTextFocus fires once per focus session, and repeated focused reports are
                    // ignored.
                    if (it.isFocused && !focusNotified.value) {
                        focusNotified.value = true
                        onTextFocus()
                    } else if (!it.isFocused && focusNotified.value) {
                        // A blur after a notified focus ends the session: intent is reset, and
                        // onTextBlur fires only for text not yet handled.
                        focusNotified.value = false
                        userFocusRequested.value = false
                        if (innerText.value != lastHandledText.value) {
                            lastHandledText.value = innerText.value
                            onTextBlur(innerText.value)
                        }
                    } else if (!it.isFocused) {
                        // A blur without a prior focus notification, such as a cleared auto-focus,
                        // only resets the intent.
                        userFocusRequested.value = false
                    }
                },
            textStyle = TextStyle(
                color = inputTextColor,
                fontSize = inputTextSize.sp,
                fontWeight = inputFontWeight,
            ),
            keyboardOptions = KeyboardOptions(imeAction = enterKeyType),
            keyboardActions = KeyboardActions(
                // 所有回车动作都提交文本并收起键盘。
                onDone = { submitAndDismissKeyboard(onTextSubmit) },
                onGo = { submitAndDismissKeyboard(onTextSubmit) },
                onNext = { submitAndDismissKeyboard(onTextSubmit) },
                onPrevious = { submitAndDismissKeyboard(onTextSubmit) },
                onSearch = { submitAndDismissKeyboard(onTextSubmit) },
                onSend = { submitAndDismissKeyboard(onTextSubmit) },
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                // 空态和聚焦或输入态通过左侧间距区分。
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .padding(
                            start = if (isFocused.value || innerText.value.isNotEmpty()) {
                                (inputPaddingLeftWhenFocusedOrNotEmpty ?: inputPaddingLeft).dp
                            } else {
                                // Unfocused and empty, the bar uses inputPaddingLeft. Once focused
                                // or non-empty, it uses the override if one is given.
                                inputPaddingLeft.dp
                            },
                            end = inputPaddingRight.dp,
                        ),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn first in the same Box, so the editable text and
                    // cursor are drawn over it, both aligned to the start.
                    if (innerText.value.isEmpty()) {
                        Text(
                            text = resolvedPlaceholder,
                            color = placeholderColorResolved,
                            fontSize = displayService.getFontSize(placeholderFontSize).sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The editable text and cursor appear only when innerTextField is invoked
                    // here.
                    innerTextField()
                }
            },
        )
    }
}
