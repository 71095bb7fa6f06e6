/*
 * Renders one tappable row in a sale bill's list of sub-accounts. On the left is a label whose
 * wording depends on isRefund. On the right are the item's pay type in bold, optional balance text
 * and a trailing icon. Tapping the row passes its index to onPayTypeClick, so the caller decides
 * which pay type to change. One remembered interaction source drives both the click handling and
 * the pressed-state flag, so the row shows a pressed tint instead of a ripple.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.getDisplayService

/**
 * Every parameter has a default, so the row can be called with no arguments. The index is never
 * used here except to hand it back unchanged through onPayTypeClick.
 */
@Composable
fun ChildAccount(
    item: BillSaleSubItem = BillSaleSubItem(),
    index: Int = 0,
    isRefund: Boolean = false,
    balanceText: String = "",
    onPayTypeClick: (Int) -> Unit = {},
) {
    // Remembered so the same source survives recomposition. It must be the same instance given to
    // clickable below, or isPressed would never become true.
    val mutableInteractionSource = remember { MutableInteractionSource() }
    val isPressed by mutableInteractionSource.collectIsPressedAsState()

    val cAccountLineColor = colorResource(R.color.color_FFFFFF)
    val cAccountTextColor = colorResource(R.color.color_606060)
    // Each text size is passed through the display service's getFontSize before it is converted to
    // sp, rather than using the literal value directly.
    val cAccountFontSize = getDisplayService().getFontSize(13f).sp

    val cAccountValueTextColor = colorResource(R.color.color_000000)
    val cAccountValueFontSize = getDisplayService().getFontSize(13f).sp

    val balanceTextColor = colorResource(R.color.color_606060)
    val balanceFontSize = getDisplayService().getFontSize(12f).sp

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .drawBehind {
                    // bottom divider line
                    val p = 0.5.dp.toPx()
                    drawLine(
                        color = cAccountLineColor,
                        start = Offset(0f, size.height - p / 2),
                        end = Offset(size.width, size.height - p / 2),
                        strokeWidth = p
                    )
                }
                .background(
                    if (isPressed) {
                        colorResource(R.color.color_pressed)
                    } else {
                        Color.Transparent
                    }
                )
                .clickable(
                    interactionSource = mutableInteractionSource,
                    indication = null,
                    onClick = {
                        onPayTypeClick(index)
                    }
                ),
        ) {
            // The label's first word switches on isRefund, and the same suffix is appended in both
            // cases.
            Text(
                text = (if (isRefund) {
                    "支出"
                } else {
                    "收入"
                }) + "账户",
                color = cAccountTextColor,
                fontSize = cAccountFontSize,
                modifier = Modifier.padding(start = 15.dp),
            )
            // With weight 1f, this group takes all the width left after the label, and
            // Arrangement.End pushes its contents to the right edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.weight(1f),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.weight(1f)
                ) {
                    // Weight 1f with a minimum width of 0 makes the pay type the part that shrinks
                    // and ellipsizes first, because the unweighted balance text is measured before
                    // it. A blank payType shows a fallback word instead.
                    Text(
                        text = item.payType.ifBlank { "其他" },
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(min = 0.dp),
                        color = cAccountValueTextColor,
                        fontSize = cAccountValueFontSize,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.End
                    )
                    // An empty or whitespace-only balanceText, including the default, leaves out
                    // the balance text and its 5dp padding entirely.
                    if (balanceText.isNotBlank()) {
                        Text(
                            text = balanceText,
                            color = balanceTextColor,
                            fontSize = balanceFontSize,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 5.dp)
                        )
                    }
                }
                // The 15dp end padding matches the label's 15dp start padding, so the row's
                // contents are inset equally on both sides.
                Icon(
                    symbol = "\ueac3",
                    iconColor = colorResource(R.color.color_8B8B8B),
                    iconSize = 13f,
                    modifier = Modifier.padding(start = 5.dp, end = 15.dp),
                )
            }
        }
    }
}
