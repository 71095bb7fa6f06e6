package cn.valrorio.user.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.user.R

// Clickable row with the invoice label on the left and the invoice status text plus an icon on the right.
@Composable
private fun InvoiceRow(
    info: UserInfo,
    invoices: List<Map<String, Any>>,
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition; passing it with a null
    // indication makes the whole row clickable without a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // SpaceBetween keeps the label group at the start and the status group at the end of the
    // full-width row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.5.dp)
            .clickable(interactionSource, null, onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null, so screen readers skip the icon and rely on the
            // label text beside it.
            Image(
                painter = painterResource(R.drawable.menu_piao),
                contentDescription = null,
                modifier = Modifier.padding(start = 13.dp).size(20.dp),
                contentScale = ContentScale.Fit,
            )
            // Font sizes go through the display service rather than being used directly as sp.
            Text(
                text = "开票宝",
                modifier = Modifier.padding(start = 11.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }
        Row(
            modifier = Modifier.padding(end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The status text and its colour are both derived from the same info and invoices.
            val statusText = invoiceStatusText(info, invoices)
            Text(text = statusText, modifier = Modifier.padding(end = 2.5.dp), color = invoiceColor(info, invoices), fontSize = getDisplayService().getFontSize(13f).sp)
            Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9))
        }
    }
}
