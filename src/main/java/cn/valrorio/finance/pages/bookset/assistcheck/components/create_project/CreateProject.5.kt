package cn.valrorio.finance.pages.bookset.assistcheck.components.create_project

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

// One labelled single-line input row: the value is cut to maxLength,
// onBlur fires when the field loses focus, and a divider follows the row.
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBlur: (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    var hasFocus by remember { mutableStateOf(false) }
    val valueColor = colorResource(id = R.color.color_454545)
    val hintColor = colorResource(id = R.color.color_A9A9A9)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            color = valueColor,
            fontSize = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Typed or pasted input is cut rather than rejected, e.g. maxLength 5 turns "abcdefg" into
        // "abcde". maxLength 0 keeps every value empty, and a negative maxLength makes take throw.
        BasicTextField(
            value = value,
            onValueChange = { newValue -> onValueChange(newValue.take(maxLength)) },
            textStyle = TextStyle(
                color = valueColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp)
                .onFocusChanged { focusState ->
                    if (hasFocus != focusState.isFocused) {
                        // onFocusChanged also reports the starting unfocused state when attached,
                        // and hasFocus starts false, so that report is ignored. onBlur fires only
                        // on a real focused-to-unfocused change.
                        hasFocus = focusState.isFocused
                        if (!focusState.isFocused) {
                            onBlur?.invoke()
                        }
                    }
                },
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // isBlank also counts whitespace-only text, so a value of spaces still shows
                    // the placeholder under the cursor.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = hintColor,
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    // The decoration box must call innerTextField exactly once, or the field has
                    // no editable text. It is drawn after the placeholder so it sits on top.
                    innerTextField()
                }
            }
        )
    }
    // The divider is outside the Row, so the row's side padding does not inset it.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}
