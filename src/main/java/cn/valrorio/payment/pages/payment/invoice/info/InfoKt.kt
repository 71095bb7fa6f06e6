/*
 * Renders one fixed-height invoice form row: a single-line label on the left and a right-aligned
 * text field filling the remaining width, with an optional thin divider underneath. The field is
 * controlled, so it shows only the value passed in. Every edit is filtered and truncated before
 * reaching the caller's callback, which must pass the new string back as value for the text to
 * change. A placeholder shows while that value is empty.
 */
package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

/**
 * Colour of the text field's cursor brush.
 */
private val InvoiceInfoRed = Color(0xFFC40000)

@Composable
internal fun InvoiceInputRow(
    label: String,
    value: String,
    maxLength: Int,
    primaryTextColor: Color,
    placeholderColor: Color,
    cardBackground: Color,
    dividerColor: Color,
    showDivider: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onlyDigits: Boolean = false,
    onValueChange: (String) -> Unit
) {
    // The 48dp height covers both the row and the divider, because the row takes weight 1 and so
    // gets whatever the divider leaves.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One line with ellipsis, so a long label is cut off instead of wrapping inside the
            // fixed height.
            Text(
                text = label,
                color = primaryTextColor,
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Each edit, typed or pasted, is filtered first: with onlyDigits every non-digit is
            // dropped, then the result is cut to maxLength. For example, "12a34" with maxLength 3
            // yields "123". A negative maxLength makes take throw.
            BasicTextField(
                value = value,
                onValueChange = { next ->
                    val sanitized = if (onlyDigits) next.filter { it.isDigit() } else next
                    onValueChange(sanitized.take(maxLength))
                },
                modifier = Modifier
                    .weight(1f)
                    .height(35.dp)
                    .padding(start = 12.dp),
                textStyle = TextStyle(
                    color = primaryTextColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.End
                ),
                keyboardOptions = keyboardOptions,
                singleLine = true,
                cursorBrush = SolidColor(InvoiceInfoRed),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The check reads the value parameter, not the field's own buffer, so the
                        // placeholder clears only once the caller passes back a non-empty value.
                        if (value.isEmpty()) {
                            Text(
                                text = "\u8bf7\u586b\u5199",
                                color = placeholderColor,
                                fontSize = displayService.getFontSize(14f).sp,
                                textAlign = TextAlign.End
                            )
                        }
                        // Drawn after the placeholder, so the editable text and cursor sit on top
                        // of it, both end-aligned.
                        innerTextField()
                    }
                }
            )
        }
        // When false, the whole 48dp goes to the row.
        if (showDivider) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = dividerColor
            )
        }
    }
}
