package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

@Composable
private fun BreakRulesFieldLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier.width(82.dp),
        color = colorResource(id = R.color.color_333333),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun BreakRulesInputRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    showDivider: Boolean = true,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BreakRulesFieldLabel(label)
        // Whitespace is removed before take(), so spaces never use up maxLength: " ab c" with
        // maxLength 3 becomes "ABC". The keyboard's capitalization setting is only a hint, so this
        // filter is what enforces upper case, including for pasted text.
        BasicTextField(
            value = value,
            // Upper-case the input, strip whitespace and cap it at maxLength
            onValueChange = { input ->
                onValueChange(
                    input
                        .uppercase()
                        .filterNot { char -> char.isWhitespace() }
                        .take(maxLength)
                )
            },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                capitalization = KeyboardCapitalization.Characters
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // Whitespace is always stripped before it reaches the caller, so a stored
                    // value is blank only when it is empty.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    // This must run on every pass, even under the placeholder, or the field loses
                    // its text and cursor.
                    innerTextField()
                }
            }
        )
    }

    // The divider sits below the 56dp row, not inside it.
    if (showDivider) {
        BreakRulesDivider()
    }
}
