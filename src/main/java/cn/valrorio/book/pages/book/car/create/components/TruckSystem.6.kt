package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import kotlin.text.isBlank

// Shows the car-system input field when the type is manual and not disabled,
// otherwise a read-only label with an arrow icon for non-manual types.
@Composable
private fun BrandTruckSystemSlot(
    isManualType: Boolean,
    disabled: Boolean,
    carSystem: String,
    onInput: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Kept across recompositions with no key, so later carSystem values reach it only through the
    // effect below.
    val inputValue = remember {
        mutableStateOf(TextFieldValue(text = carSystem, selection = TextRange.Zero))
    }

    // Runs only when the caller's carSystem changes, and overwrites local text only if it differs,
    // so an edit echoed back through onInput keeps the cursor where it is. A real outside change
    // resets the cursor to the start.
    LaunchedEffect(carSystem) {
        if (readInputValue(inputValue).text != carSystem) {
            setInputValue(inputValue, TextFieldValue(text = carSystem, selection = TextRange.Zero))
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A manual type that is disabled falls through to the read-only label, and it gets no
        // arrow because the arrow is tied only to non-manual types.
        if (isManualType && !disabled) {
            val currentDisplay = readInputValue(inputValue)
            val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
            val textColor = truckSystemInputColor(carSystem)
            val fontSize = getDisplayService().getFontSize(16f).sp
            // Line height is the font size plus 3, while the read-only label uses plus 2.
            val lineHeight = (getDisplayService().getFontSize(16f) + 3f).sp
            val fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold

            BasicTextField(
                value = currentDisplay,
                onValueChange = { newValue ->
                    if (canApplyManualCarSystemChange(newValue.text, readInputValue(inputValue).text)) {
                        // Local state is updated before onInput, so when carSystem comes back with
                        // the same text the effect above leaves it alone.
                        setInputValue(inputValue, newValue)
                        onInput(newValue.text)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { onFocusChange(it.isFocused) }
                    .heightIn(min = 33.dp),
                textStyle = TextStyle(
                    color = textColor,
                    fontSize = fontSize,
                    fontWeight = fontWeight,
                    textAlign = TextAlign.End,
                    lineHeight = lineHeight
                ),
                keyboardOptions = keyboardOptions,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The placeholder follows carSystem, not the local text, so it shows only
                        // while the caller's value is blank.
                        if (carSystem.isBlank()) {
                            Text(
                                modifier = Modifier,
                                text = "请填写",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = getDisplayService().getFontSize(16f).sp,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // Drawn after the placeholder so the typed text sits on top of it in the
                        // Box.
                        innerTextField()
                    }
                }
            )
        } else {
            Text(
                modifier = Modifier.weight(1f),
                text = carSystem.ifBlank { "请选择" },
                color = truckSystemInputColor(carSystem),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = (getDisplayService().getFontSize(16f) + 2f).sp
            )
        }

        // The arrow depends only on the type, so a disabled non-manual type still shows it.
        if (!isManualType) {
            Icon(
                name = "\uEAC3",
                size = 14.dp,
                color = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }
    }
}

private fun readInputValue(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}
