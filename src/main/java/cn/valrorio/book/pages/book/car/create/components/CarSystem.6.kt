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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.services.displayService

@Composable
private fun BrandCarSystemSlot(
    isManualType: Boolean,
    disabled: Boolean,
    carSystem: String,
    onInput: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered without a key, so this holds the live selection across recompositions. The
    // LaunchedEffect below handles outside changes to carSystem.
    var state by remember {
        mutableStateOf(TextFieldValue(carSystem, TextRange.Zero))
    }
    // Keep the editable value in sync when the car system changes from outside
    LaunchedEffect(carSystem) {
        // Comparing the text first matters because onInput echoes each edit back as carSystem.
        // Without the check, typing would rebuild the value and move the cursor to the start on
        // every keystroke.
        if (state.text != carSystem) {
            // An outside change replaces the text and puts the cursor back at the start.
            state = TextFieldValue(carSystem, TextRange.Zero)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Manual entry is editable only when not disabled. A disabled manual slot falls through to
        // the read-only Text, which shows "请选择" when blank.
        if (isManualType && !disabled) {
            BasicTextField(
                value = state,
                onValueChange = { next ->
                    if (canApplyManualCarSystemChange(next.text, state.text)) {
                        // An edit rejected by canApplyManualCarSystemChange is dropped. The field
                        // keeps its previous value and onInput is not called.
                        state = next
                        onInput(next.text)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { onFocusChange(it.isFocused) }
                    .heightIn(min = 33.dp),
                textStyle = TextStyle(
                    color = carSystemInputColor(carSystem),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    lineHeight = (displayService.getFontSize(16f) + 3).sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = false,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // The placeholder depends on carSystem, not the local state, so it shows
                        // only while the parent's value is blank.
                        if (carSystem.isBlank()) {
                            Text(
                                text = "请手动填写",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(16f).sp,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // Drawn after the placeholder so the input sits on top of it in the same
                        // end-aligned Box.
                        innerTextField()
                    }
                },
            )
        } else {
            Text(
                text = carSystem.ifBlank { "请选择" },
                modifier = Modifier.weight(1f),
                color = carSystemInputColor(carSystem),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = (displayService.getFontSize(16f) + 2).sp,
            )
        }
        // The trailing icon appears only for the non-manual type. Both manual states show none.
        if (!isManualType) {
            Icon(
                text = "\ueac3",
                size = 14f,
                color = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}
