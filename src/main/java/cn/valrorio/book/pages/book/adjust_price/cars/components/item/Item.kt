package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookBillItemService
import cn.valrorio.common.services.getDisplayService

// Draws one bill row: the cover block, the sold or stock content, the footer,
// the wholesale row, the VIN or license label, the status overlay and the tip icon.
@Composable
fun Item(
    bill: Bill = Bill(),
    status: String = "",
    showWholesale: Boolean = false,
    wholesalePrice: String = "",
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // A blank status counts as "库存". Only the exact value "已售" selects the sold layout and sets
    // notSold to false; any other value renders as stock.
    val safeStatus = status.ifBlank { "库存" }
    val safeRole = bill.bookRole.ifBlank { "成员" }

    // This one source is passed to clickable below, so isPressed follows this row's touches. With
    // indication set to null, the background swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val backgroundColor =
        colorResource(
            id = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF,
        )

    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .border(
                    width = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC),
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        itemClick(
                            bill = bill,
                            onClick = onClick,
                        )
                    },
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 15.dp,
                        bottom = 10.dp,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                CoverBlock(
                    bill = bill,
                    role = safeRole,
                )

                // This branch, StatusOverlay and TipIcon all compare against the same literal, so
                // changing it in one place alone leaves the content and overlays disagreeing.
                if (safeStatus == "已售") {
                    SoldContent(
                        bill = bill,
                        role = safeRole,
                    )
                } else {
                    StockContent(
                        bill = bill,
                        role = safeRole,
                    )
                }
            }

            FooterRow(
                bill = bill,
                saleStatus = safeStatus,
                role = safeRole,
            )

            WholesaleRow(
                bill = bill,
                role = safeRole,
                showWholesale = showWholesale,
                wholesalePrice = wholesalePrice,
            )
        }

        // Box draws later children on top of earlier ones. This label, placed after the Column, is
        // drawn over the row content at a fixed 10 by 79.5 dp offset rather than a measured
        // position, so it drifts if the content above changes height.
        val cardDate = getBookBillItemService().getVinOrLicense(bill = bill, flat = false)
        if (cardDate.show2) {
            Box(
                modifier =
                    Modifier
                        .offset(x = 10.dp, y = 79.5.dp)
                        .size(width = 86.dp, height = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = cardDate.val2,
                    color = colorResource(id = R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(10F).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // Placed last, so the overlay and tip icon are drawn above both the content and the label.
        StatusOverlay(
            bill = bill,
            notSold = safeStatus != "已售",
        )

        TipIcon(
            bill = bill,
            notSold = safeStatus != "已售",
        )
    }
}
