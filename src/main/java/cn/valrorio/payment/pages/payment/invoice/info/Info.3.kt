package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// InvoiceSelectRow composable of the invoice info screen. It draws a tappable row with a label
// on the left, a value with a trailing icon on the right, and a divider below it.
@Composable
private fun InvoiceSelectRow(
    label: String,
    value: String,
    placeholder: Boolean,
    primaryTextColor: Color,
    placeholderColor: Color,
    cardBackground: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // Height is fixed at 48dp. The click area spans the whole column, including the divider.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(cardBackground)
            .clickable { onClick() }
    ) {
        // weight(1f) gives this row whatever the fixed 48dp height leaves after the 0.5dp divider,
        // so the divider stays inside the row's height.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = label, color = primaryTextColor, fontSize = getDisplayService().getFontSize(14F).sp)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The value stays on one line and is cut off with an ellipsis when it does not
                // fit.
                Text(
                    text = value,
                    color = if (placeholder) placeholderColor else primaryTextColor,
                    fontSize = getDisplayService().getFontSize(14F).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon("\ueab5", 13F, primaryTextColor, modifier = Modifier.padding(start = 4.dp))
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}
