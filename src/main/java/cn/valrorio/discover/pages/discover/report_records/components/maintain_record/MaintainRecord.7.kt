package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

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

/**
 * hasOrder sets both the brand colour and the status label, and both turn red when it is false.
 */
@Composable
private fun MaintainRecordHeader(
    item: MaintainRecordItem
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the brand name only the width the status label leaves, so a long name
        // is cut to one ellipsized line and never pushes the label off the row.
        Text(
            text = item.brandName,
            modifier = Modifier.weight(1f),
            color = if (item.hasOrder) colorResource(id = R.color.color_000000)
            else colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Text(
            text = if (item.hasOrder) "查询成功" else "查询失败",
            modifier = Modifier.padding(start = 8.dp),
            color = if (item.hasOrder) colorResource(id = R.color.color_008000)
            else colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }
}

@Composable
private fun MaintainRecordVinRow(
    item: MaintainRecordItem,
    bookId: Long
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted like the header, so the VIN truncates and the trailing price or count stays
        // visible.
        Text(
            text = item.vin,
            modifier = Modifier.weight(1f),
            color = if (item.hasOrder) colorResource(id = R.color.color_454545)
            else colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // Price or count shows only when hasOrder is true; a failed lookup leaves just the red
        // VIN.
        if (item.hasOrder) {
            // A bookId of 0 shows the total price; any other bookId shows the remaining count.
            Text(
                text = if (bookId == 0L) "￥ ${item.totalPriceText()}" else "剩余 ${item.count} 次",
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}
