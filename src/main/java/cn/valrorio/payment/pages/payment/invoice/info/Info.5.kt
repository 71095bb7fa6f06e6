package cn.valrorio.payment.pages.payment.invoice.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.R

private val InvoiceInfoRed = Color(0xFFC40000)

@Composable
private fun InvoiceRadioItem(
    text: String,
    selected: Boolean,
    primaryTextColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole row takes the tap, so the label toggles too. onClick fires even when the item is
    // already selected, so any deselect or no-op rule belongs to the caller.
    Row(
        modifier = modifier.clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the drawable swap shows the selection state. The null contentDescription leaves the
        // icon unannounced.
        Image(
            painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
                .size(17.dp)
        )
        // Selected labels turn red to match the checked icon.
        Text(
            text = text,
            color = if (selected) InvoiceInfoRed else primaryTextColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun InvoiceAddressTitleRow(
    primaryTextColor: Color,
    cardBackground: Color,
) {
    // Fixed 48dp height with 15dp side insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(cardBackground)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "接收开票宝硬件快递地址",
            color = primaryTextColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}
