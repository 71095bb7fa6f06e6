package cn.valrorio.discover.pages.discover.report_records.components.maintain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Composable rows for maintenance records: a card header with the brand name and order status,
// and a VIN row with a price or remaining count.

@Composable
private fun MaintainCardHeader(item: MaintainRecordItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the status label keep its full width, so a long brand name is cut to one
        // line with an ellipsis instead.
        Text(
            text = item.brandName,
            modifier = Modifier.weight(1f),
            color = if (item.hasOrder) colorResource(R.color.color_000000) else colorResource(
                R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Label and colour both follow hasOrder, and the failure red matches the brand name, so
        // the whole header reads as failed.
        Text(
            text = if (item.hasOrder) "查询成功" else "查询失败",
            modifier = Modifier.padding(start = 8.dp),
            color = if (item.hasOrder) colorResource(R.color.color_008000) else colorResource(
                R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * A bookId of 0 selects the price text, and any other value, including a negative one, selects the
 * count.
 */
@Composable
private fun MaintainVinRow(item: MaintainRecordItem, bookId: Long) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted like the header, so a long VIN never squeezes the price or count text.
        Text(
            text = item.vin,
            modifier = Modifier.weight(1f),
            color = if (item.hasOrder) colorResource(R.color.color_8B8B8B) else colorResource(
                R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Failed queries get no price or count text, so the VIN alone fills the row.
        if (item.hasOrder) {
            Text(
                // Without a book the total price is shown, otherwise the remaining count
                text = if (bookId == 0L) {
                    "￥ ${item.totalPriceText()}"
                } else {
                    "剩余 ${item.count} 次"
                },
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}
