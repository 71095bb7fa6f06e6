/*
 * Draws one 34dp-tall tappable row of a cost sub-item that shows a fixed label on the left and, on
 * the right, the number of files attached to the item's voucher followed by an icon. The press
 * state from a shared interaction source tints the row background, and a tap reports the row's
 * index through onVoucherFiles.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.services.getDisplayService

@Composable
fun ChildFiles(item: BillCostSubItem = BillCostSubItem(), index: Int = 0, canEdit: Boolean = true, onVoucherFiles: (Int) -> Unit = {}) {
    // Only the count is used here, so the right-hand text changes only with the size of the
    // voucher's file list.
    val number = item.voucher.files.size
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val lineColor = colorResource(R.color.color_FFFFFF)

    // bottom divider line
    val modifier = Modifier.fillMaxWidth().height(34.dp).drawBehind {
        // Moves the line up by half its 0.5dp stroke so the whole stroke stays inside the row; at
        // density 2 a 68px row puts y at 67.5, so the 1px line covers 67 to 68.
        val y = size.height - 0.5.dp.toPx() / 2f
        drawLine(color = lineColor, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 0.5.dp.toPx())
    }.background(if (pressed) colorResource(R.color.color_pressed) else Color.Transparent).clickable(interactionSource = source, indication = null) {
        // Passes the index rather than the item, so the caller must map it back to its own list.
        onVoucherFiles.invoke(index)
    }

    Row(modifier, Arrangement.Start, Alignment.CenterVertically) {
        Text(
            modifier = Modifier.padding(start = 15.dp),
            text = "发票或凭证文件",
            fontSize = getDisplayService().getFontSize(13f).sp,
            color = colorResource(R.color.color_606060)
        )
        // The weight gives this inner row all the width the label leaves free, which pushes the
        // count and icon to the right edge.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Text(
                modifier = Modifier.padding(end = 5.dp),
                text = if (number == 0) "上传文件" else "${number}个文件",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontSize = getDisplayService().getFontSize(13f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_000000),
            )
            Icon("\ueac3", iconSize = 13f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(end = 15.dp))
        }
    }

}
