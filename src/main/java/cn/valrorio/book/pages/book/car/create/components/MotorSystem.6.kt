package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

// The motor-system slot of the car create form, which shows either an editable input
// or a read-only label.
@Composable
private fun MotorBrandCarSystemSlot(
    isManualType: Boolean,
    disabled: Boolean,
    carSystem: String,
    onInput: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Not keyed on carSystem, so the cursor and selection survive recomposition. Later outside
    // changes arrive through the effect below.
    var textFieldValue by remember {
        mutableStateOf(TextFieldValue(carSystem, TextRange.Zero))
    }

    // Resyncs the field when the parent changes carSystem from outside. The text check skips the
    // echo of this field's own onInput, so typing does not reset the cursor to the start.
    LaunchedEffect(carSystem) {
        if (textFieldValue.text != carSystem) {
            textFieldValue = TextFieldValue(carSystem, TextRange.Zero)
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a manual type that is not disabled is editable. Every other case falls back to the
        // read-only label.
        if (isManualType && !disabled) {
            BasicTextField(
                value = textFieldValue,
                onValueChange = { value ->
                    if (canApplyManualCarSystemChange(value.text, textFieldValue.text)) {
                        // Edits rejected by canApplyManualCarSystemChange are dropped and the
                        // field keeps its previous text. Local state is updated before onInput so
                        // the echoed carSystem already matches.
                        textFieldValue = value
                        onInput(value.text)
                    }
                },
                textStyle = TextStyle(
                    color = motorSystemCarInputColor(carSystem),
                    fontSize = displayService.getFontSize(16f).sp,
                    textAlign = TextAlign.End,
                    fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    lineHeight = (displayService.getFontSize(16f) + 3f).sp,
                ),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focusState ->
                        onFocusChange(focusState.isFocused)
                    }
                    .heightIn(min = 40.dp),
                decorationBox = { innerField ->
                    motorBrandCarSystemInnerField(carSystem, innerField)
                },
            )
        } else {
            // A blank value shows the placeholder in normal weight, and a filled value shows in
            // bold.
            Text(
                carSystem.ifBlank { "请选择" },
                Modifier.weight(1f),
                color = motorSystemCarInputColor(carSystem),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (carSystem.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = (displayService.getFontSize(16f) + 2f).sp,
            )
        }

        // The icon follows isManualType alone, so a disabled non-manual slot still shows it.
        if (!isManualType) {
            Icon(
                "\ueac3", 14f,
                colorResource(id = R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }
    }
}
