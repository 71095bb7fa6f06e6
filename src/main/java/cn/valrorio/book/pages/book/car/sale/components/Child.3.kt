package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SaleMoneyRow(
    label: String,
    value: String,
    isRefund: Boolean,
    editable: Boolean,
    useCustomKeyboard: Boolean,
    showCursor: Boolean,
    valueColor: Int,
    prefix: String = "",
    onValueChange: (String) -> Unit,
    onEditClick: () -> Unit,
    onReadonlyClick: () -> Unit
) {
    // A single interaction source drives both the tap and the pressed background. Because the
    // ripple is turned off, that background is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(if (isPressed) colorResource(id = R.color.color_pressed) else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = remember(editable, useCustomKeyboard, onEditClick, onReadonlyClick) {
                {
                    // Editable rows with the custom keyboard open it; read-only rows report the tap
                    if (editable && useCustomKeyboard) {
                        // An editable row without the custom keyboard does nothing here. Its text
                        // field takes focus and input itself.
                        onEditClick()
                    } else if (!editable) {
                        onReadonlyClick()
                    }
                }
            }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(start = 15.dp),
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Taking the remaining width after the label keeps the unit pinned to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The system-keyboard field appears only when the row is editable and the custom
            // keyboard is off. In every other case a plain text box shows the value, with the
            // cursor drawn only when showCursor is set.
            if (editable && !useCustomKeyboard) {
                SaleMoneyInputBox(value, isRefund, valueColor, onValueChange)
            } else {
                SaleMoneyTextBox(value, prefix, isRefund, valueColor, showCursor)
            }
            Text(
                text = "元",
                modifier = Modifier.padding(end = 15.dp),
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // The divider is emitted as a sibling after the row, so callers get one per row without adding
    // it themselves.
    SaleWhiteDivider()
}

@Composable
private fun RowScope.SaleMoneyInputBox(value: String, isRefund: Boolean, valueColor: Int, onValueChange: (String) -> Unit) {
    // Refund rows always draw the value in the fixed gray, whatever valueColor says. valueColor is
    // a color resource id, not a color value.
    BasicTextField(
        value = value,
        onValueChange = remember(onValueChange) {
            {
                onValueChange(it)
            }
        },
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .height(28.dp)
            .weight(1f)
            .background(color = colorResource(id = R.color.color_FFFFFF), shape = RoundedCornerShape(3.dp))
            .border(0.5.dp, color = colorResource(id = R.color.color_DCDCDC), shape = RoundedCornerShape(3.dp))
            .padding(start = 5.dp, end = 5.dp),
        textStyle = TextStyle(
            color = colorResource(id = if (isRefund) R.color.color_606060 else valueColor),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        decorationBox = { innerTextField -> Row(verticalAlignment = Alignment.CenterVertically) { innerTextField() } },
        singleLine = true
    )
}
