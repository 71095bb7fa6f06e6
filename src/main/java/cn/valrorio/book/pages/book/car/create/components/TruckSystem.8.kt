package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

/**
 * Stateless: the caller owns the value and must feed each onValueChange result back in, or typed
 * text is dropped.
 */
@Composable
private fun HorsepowerInput(
    value: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .height(32.dp)
            .width(95.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 55dp field leaves the rest of the 95dp row for the unit label. Arrangement.End keeps
        // the field right-aligned when the label is hidden. KeyboardType.Number only requests a
        // keypad, so onValueChange still gets unfiltered text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(55.dp),
            enabled = true,
            readOnly = false,
            textStyle = TextStyle(
                color = colorResource(
                    id = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000
                ),
                fontSize = displayService.getFontSize(13f).sp,
                fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // The hint sits under innerTextField in the same end-aligned Box, so the caret
                    // stays at the right edge. A whitespace-only value counts as blank, so the
                    // hint stays visible.
                    if (value.isBlank()) {
                        Text(
                            text = "请填写",
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    innerTextField()
                }
            }
        )

        // The unit label is hidden for blank input and for the exact "纯电动" literal. The comparison
        // is verbatim, so that text with surrounding spaces still gets the label.
        if (value.isNotBlank() && value != "纯电动") {
            Text(
                text = "马力",
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(id = R.color.color_000000),
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}

/**
 * The whole 32dp-high row, including the trailing icon, is the tap target.
 */
@Composable
private fun PickerTextButton(
    text: String,
    placeholder: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(32.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(
                id = if (placeholder) R.color.color_A9A9A9 else R.color.color_000000
            ),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = if (placeholder || text.isBlank()) FontWeight.Normal else FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            name = "\ueab5",
            size = 14f,
            tint = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}
