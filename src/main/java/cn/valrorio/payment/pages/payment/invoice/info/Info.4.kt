package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.background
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

// The invoice method row lays out the invoice type choices and a divider.
@Composable
private fun InvoiceMethodRow(
    isUk: Boolean,
    primaryTextColor: Color,
    cardBackground: Color,
    dividerColor: Color,
    onSelect: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(cardBackground),
    ) {
        // weight(1f) gives the row whatever height the divider leaves, so the row and the 0.5dp
        // divider together always fill the fixed 56dp (55.5dp for the row).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 14 base size passes through the display service, so the label follows its
            // scaling rather than a fixed sp value.
            Text(
                text = "开票方式",
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(14.0f).sp,
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both items read the single isUk flag, so exactly one is ever checked.
                // onSelect(true) picks UKey and false picks the other method.
                InvoiceRadioItem(
                    label = "UKey开票",
                    checked = isUk,
                    color = primaryTextColor,
                    onClick = { onSelect(true) },
                    modifier = Modifier.padding(end = 15.dp),
                )
                InvoiceRadioItem(
                    label = "数电开票",
                    checked = !isUk,
                    color = primaryTextColor,
                    onClick = { onSelect(false) },
                )
            }
        }
        // Placed last inside the 56dp column, the divider draws along the bottom edge.
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}
