/*
 * Draws a 34dp full-width row for one sale sub-item, with a fixed label on the left and, on the
 * right, either an upload prompt or the number of voucher files, followed by an icon. Tapping the
 * row only reports the item's index through onVoucherFiles, so the caller decides what happens
 * next. One interaction source feeds both the click handling and a pressed-state background tint,
 * with the default ripple turned off. A thin line along the bottom edge separates stacked rows.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.getDisplayService

@Composable
fun ChildFiles(item: BillSaleSubItem = BillSaleSubItem(), index: Int = 0, canEdit: Boolean = true, onVoucherFiles: (index: Int) -> Unit = {}) {
    // Read on every recomposition from item.voucher.files. Zero selects the "上传文件" prompt, and any
    // other count is shown as text, e.g. 3 gives "3个文件".
    val fileCount = item.voucher.files.size

    // Remembered so the same source survives recomposition. It is passed to clickable below, so
    // isPressed follows presses on this row.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val sectionLineColor = colorResource(R.color.color_FFFFFF)
    // The pressed colour applies only while the row is held down and is transparent otherwise.
    val backgroundColor = if (isPressed) colorResource(id = R.color.color_pressed) else Color.Transparent
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .drawBehind {
                        // Converts 0.5dp to pixels for the current density, e.g. 1px at density 2.
                        val lineThickness = 0.5.dp.toPx()
                        // 线绘制在底部边缘内侧
                        val yPos = size.height - lineThickness / 2
                        drawLine(
                                color = sectionLineColor,
                                start = Offset(0f, yPos),
                                end = Offset(size.width, yPos),
                                strokeWidth = lineThickness
                        )
                    }
                    .background(color = backgroundColor)
                    .clickable(
                            interactionSource = interactionSource, // 传入 interactionSource
                            indication = null, // 禁用默认波纹
                            onClick = { onVoucherFiles(index) })
            ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically

    ) {
        // The font size goes through the display service's scaling of 13 rather than a fixed 13sp.
        Text(text = "发票或凭证文件", modifier = Modifier.padding(start = 15.dp), color = colorResource(R.color.color_606060), fontSize = getDisplayService().getFontSize(13f).sp)
        // weight(1f) gives this inner row all remaining width, so the count text and icon sit
        // against the right edge.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Text(
                    text = if (fileCount == 0) "上传文件" else "${fileCount}个文件",
                    modifier = Modifier.padding(end = 5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    fontWeight = FontWeight.Bold
            )
            // The 15dp end padding mirrors the label's 15dp start padding.
            Icon(symbol = "\ueac3", iconSize = 13f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(end = 15.dp))
        }
    }
}
