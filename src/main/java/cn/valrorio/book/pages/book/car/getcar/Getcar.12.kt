package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Text field that turns into plain read-only text when disabled. Every edit is cut to maxLength,
 * so maxLength must not be negative.
 */
@Composable
private fun GetcarTextInput(
    value: String,
    placeholder: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    maxLength: Int = Int.MAX_VALUE,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    singleLine: Boolean = true,
    textAlign: TextAlign = TextAlign.Start,
    textStyle: TextStyle = TextStyle(fontSize = getDisplayService().getFontSize(15f).sp, textAlign = textAlign),
    onFocus: () -> Unit = {},
    onDone: () -> Unit = {},
    onBlur: () -> Unit = {},
    onValueChange: (String) -> Unit,
) {
    // Not editable: show the value, or the placeholder when the value is blank
    if (!enabled) {
        Text(
            text = value.takeIf { it.isNotBlank() } ?: placeholder,
            modifier = modifier,
            color = colorResource(id = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545),
            fontSize = textStyle.fontSize,
            fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = textAlign,
            overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
            maxLines = if (singleLine) 1 else 100,
        )
        return
    }
    // The fixed colour and textAlign override any given by the caller's textStyle.
    val style = textStyle.copy(color = colorResource(id = R.color.color_454545), textAlign = textAlign)
    val decoration: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        GetcarTextInputDecoration(singleLine, textAlign, value, textStyle, placeholder, innerTextField)
    }
    val cursorBrush = SolidColor(colorResource(R.color.color_C40000))
    val keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction)
    // Only the Done IME action calls onDone. Keying on onDone rebuilds the actions when a new
    // callback arrives.
    val keyboardActions = remember(onDone) { KeyboardActions(onDone = { onDone() }) }
    val baseModifier = modifier.heightIn(min = Dp(if (singleLine) 40f else 28f))
    val focusModifier = remember(baseModifier, onFocus, onBlur) {
        // Any state that is not focused goes to onBlur.
        baseModifier.onFocusChanged { f ->
            if (f.isFocused) onFocus() else onBlur()
        }
    }
    // For example, with maxLength 4, pasting "ABCDEF" passes "ABCD". With the default
    // Int.MAX_VALUE, text passes unchanged.
    val valueChange = remember(onValueChange, maxLength) {
        { v: String ->
            onValueChange(v.take(maxLength))
        }
    }
    BasicTextField(
        value = value,
        onValueChange = valueChange,
        modifier = focusModifier,
        textStyle = style,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        cursorBrush = cursorBrush,
        decorationBox = decoration,
    )
}
