package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ProcedureInputRow(
    label: String,
    value: String,
    placeholder: String,
    enabled: Boolean,
    maxLength: Int,
    keyboardType: KeyboardType,
    suffix: String = "",
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            modifier = Modifier.padding(start = 36.dp),
            text = label,
            fontSize = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_000000)
        )
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = if (suffix.isBlank()) 15.dp else 4.dp),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontWeight = FontWeight.Bold,
                fontSize = getDisplayService().getFontSize(16f).sp,
                textAlign = TextAlign.End
            ),
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Placeholder is shown only while the field is blank
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            color = colorResource(R.color.color_A9A9A9),
                            textAlign = TextAlign.End
                        )
                    }
                    // Drawn after the placeholder in the same end-aligned Box, so typed text sits
                    // on top of it.
                    innerTextField()
                }
            }
        )
        // The same isBlank test as the padding above, so a whitespace-only suffix counts as no
        // suffix.
        if (suffix.isNotBlank()) {
            Text(
                modifier = Modifier.padding(end = 15.dp),
                text = suffix,
                fontSize = getDisplayService().getFontSize(14f).sp,
                color = colorResource(R.color.color_000000)
            )
        }
    }
    // The divider is emitted after the Row, outside it, so it belongs to the caller's layout.
    ProcedureDivider()
}
