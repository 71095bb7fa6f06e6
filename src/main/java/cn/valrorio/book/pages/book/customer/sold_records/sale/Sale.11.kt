package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.book.R

/**
 * Editable numeric row with a title, a right-aligned input and an optional trailing operation.
 * Padding applies to the row and its divider together, so both are inset 15dp.
 */
@Composable
private fun SaleEditableRow(
    title: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    operation: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(modifier = Modifier.padding(start = 15.dp, end = 15.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .height(55.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SaleRowTitle(title)
            if (operation != null) {
                // The spacer and the field each take weight 1f, so the field gets half the width
                // left after the title and the operation. Without an operation, the field takes
                // all of it.
                Spacer(modifier = Modifier.weight(1f))
            }
            // The decimal keyboard is only a hint, so onValueChange can still receive any text.
            BasicTextField(
                modifier = Modifier.weight(1f),
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(
                    color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_C40000),
                    fontSize = displayService.getFontSize(19f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                ),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // The placeholder shows for whitespace-only input as well, because isBlank
                        // treats such text as empty. The text colour switches to grey under the
                        // same test.
                        if (value.isBlank()) {
                            Text(
                                text = placeholder,
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(19f).sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The inner field must always be drawn, even when the placeholder shows,
                        // or the cursor and typed text never appear.
                        inner()
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                ),
            )
            // This runs in the row's scope, so the operation can use weight or alignment.
            operation?.invoke(this)
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * Money input row with a fixed-width field and a trailing unit label. A disabled field hands taps
 * to onDisabledClick.
 */
@Composable
private fun SaleMoneyInputRow(
    title: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            // The row only reacts to taps while the input field is disabled.
            .clickable(
                enabled = !enabled,
                onClick = { onDisabledClick() },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SaleRowTitle(title)
        Spacer(modifier = Modifier.weight(1f))
        // The fixed 150dp width keeps the field's right edge steady, whatever the title's length.
        BasicTextField(
            modifier = Modifier.width(150.dp),
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_C40000),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            ),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    if (value.isBlank()) {
                        Text(
                            text = "请输入",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(19f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    inner()
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
            ),
        )
        Text(
            text = "元",
            modifier = Modifier.padding(start = 10.dp, end = 15.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = displayService.getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // The divider is emitted beside the row, not inside it, so the caller's container decides how
    // the two stack.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
