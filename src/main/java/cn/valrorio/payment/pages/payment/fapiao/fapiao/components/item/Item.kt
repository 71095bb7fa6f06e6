/*
 * Renders one invoice list card in Compose, in one of three layouts picked by an integer type, all
 * drawn from a single FapiaoItem. The map-based entry point builds the item from route parameters
 * and hands it to the typed overload. That overload owns the card frame, meaning the centred
 * width, rounded background, pressed colour and click handling. It then delegates the body to a
 * pending, completed or selectable content function. Shared pieces such as the order-number line
 * and the product/amount row are reused by the pending and selectable layouts, and every font size
 * passes through displayService.getFontSize before becoming sp.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.payment.R
import cn.valrorio.payment.models.FapiaoItem
import cn.valrorio.payment.models.FapiaoOrder
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap

private val InvoiceRed = Color(0xFFC40000)
private val InvoiceBlue = Color(0xFF0000FF)

/**
 * Entry point for callers that only have a parameter map. It passes an empty click handler, so
 * cards built here do not react to taps.
 */
@Composable
fun FapiaoItem(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Keyed on params, so the item is rebuilt only when a different map arrives, not on every
    // recomposition. A nested "item" map is preferred; when asMap yields null for that entry, the
    // whole params map is parsed as the item instead.
    val item = remember(params) {
        asMap(params["item"])?.let { FapiaoItem(it) } ?: FapiaoItem(params)
    }
    FapiaoItem(
        type = params["type"].asInt(),
        item = item,
        onItemClick = {}
    )
}

/**
 * renderVersion and navigationPressed let the caller influence the pressed look from outside,
 * while onItemClick is the only action the card exposes.
 */
@Composable
fun FapiaoItem(
    type: Int,
    item: FapiaoItem,
    renderVersion: Long = 0L,
    navigationPressed: Boolean = false,
    onItemClick: () -> Unit = {}
) {
    // Colours come from resources on each composition, while InvoiceRed and InvoiceBlue are fixed
    // file-level constants used for amounts and action text.
    val white = colorResource(R.color.color_FFFFFF)
    val listItemPressed = colorResource(R.color.color_pressed)
    val textPrimary = colorResource(R.color.color_000000)
    val textSecondary = colorResource(R.color.color_8B8B8B)

    // Keying on renderVersion replaces the interaction source when the caller bumps it. A fresh
    // source has no recorded presses, so a pressed state that never received its release goes back
    // to false.
    val interactionSource = remember(renderVersion) { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The top padding comes before clip and background, so the
        // 15dp gap sits outside the rounded card and outside the click area. The vertical 12.5dp
        // padding comes after clickable, so it is inside both. At 0.92 width, centred by the Box,
        // each side keeps a 4% margin.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(top = 15.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (!pressed && !navigationPressed) white else listItemPressed)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onItemClick
                )
                .padding(vertical = 12.5.dp)
        ) {
            // Type 1 is pending and type 2 is completed. Every other value, including anything
            // asInt produces for a missing key, falls to the selectable layout.
            when (type) {
                1 -> PendingInvoiceContent(item, textPrimary, textSecondary)
                2 -> CompletedInvoiceContent(item, textPrimary, textSecondary)
                else -> SelectableInvoiceContent(item, textPrimary, textSecondary)
            }
        }
    }
}

/**
 * Completed invoices show the issue date with a view link, the invoice total, and then one row per
 * order.
 */
@Composable
private fun CompletedInvoiceContent(
    item: FapiaoItem,
    textPrimary: Color,
    textSecondary: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the fixed-width link on the right measure first. The date takes the
            // remaining width and ellipsizes on a single line.
            Text(
                text = "开票日期：${item.date}",
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Row(
                modifier = Modifier.padding(start = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "点击查看",
                    modifier = Modifier.padding(end = 2.dp),
                    color = InvoiceBlue,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
                Icon(
                    "\ueac3",
                    13f,
                    InvoiceBlue
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "开票金额合计",
                color = textPrimary,
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            // A blank or whitespace-only amount is shown as "¥ 0.00" rather than a bare currency
            // sign.
            Text(
                text = "¥ ${item.amount.ifBlank { "0.00" }}",
                modifier = Modifier.padding(start = 12.dp),
                color = textPrimary,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Each order adds one row, and an empty list simply ends the card after the total.
        item.orders.forEach { order ->
            CompletedOrderRow(
                order = order,
                textSecondary = textSecondary
            )
        }
    }
}

/**
 * One line per order within a completed invoice: the order number on the left, truncated when
 * long, and its fee on the right.
 */
@Composable
private fun CompletedOrderRow(
    order: FapiaoOrder,
    textSecondary: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "订单号：${order.orderNumber}",
            modifier = Modifier.weight(1f),
            color = textSecondary,
            fontSize = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = "¥ ${order.totalFee.ifBlank { "0.00" }}",
            modifier = Modifier.padding(start = 12.dp),
            color = textSecondary,
            fontSize = displayService.getFontSize(13f).sp
        )
    }
}

/**
 * Pending invoices show the order number, the product and amount, then the trade time beside a
 * fixed blue status label.
 */
@Composable
private fun PendingInvoiceContent(
    item: FapiaoItem,
    textPrimary: Color,
    textSecondary: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        InvoiceOrderNumber(item.orderNumber, textSecondary)
        InvoiceProductAmountRow(item, textPrimary)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.tradeTime,
                modifier = Modifier.weight(1f),
                color = textSecondary,
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The start padding of 12dp guarantees a gap between this label and the trade time,
            // even when the time is truncated.
            Text(
                text = "开票中",
                modifier = Modifier.padding(start = 12.dp),
                color = InvoiceBlue,
                fontSize = displayService.getFontSize(13f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shows the same order details as the pending layout with a leading check toggle. The status text
 * comes from item.tradeStatus instead of a fixed label.
 */
@Composable
private fun SelectableInvoiceContent(
    item: FapiaoItem,
    textPrimary: Color,
    textSecondary: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 44dp slot centres the 26dp toggle, giving 9dp on each side. It also serves as the
        // left inset, since the Row pads only its end. The toggle image follows item.selected, and
        // the toggle has no content description.
        Box(
            modifier = Modifier.width(44.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(
                    if (item.selected) R.drawable.toggle_red_checked else R.drawable.toggle_gray_uncheck
                ),
                contentDescription = null,
                modifier = Modifier.size(26.dp)
            )
        }

        // weight(1f) gives the text column whatever width remains after the toggle slot and the
        // 15dp end padding.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            InvoiceOrderNumber(item.orderNumber, textSecondary)
            InvoiceProductAmountRow(item, textPrimary)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.tradeTime,
                    modifier = Modifier.weight(1f),
                    color = textSecondary,
                    fontSize = displayService.getFontSize(13f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Unlike the pending label, the status is data-driven and may be long, so it is
                // also limited to one ellipsized line.
                Text(
                    text = item.tradeStatus,
                    modifier = Modifier.padding(start = 12.dp),
                    color = textSecondary,
                    fontSize = displayService.getFontSize(13f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * A single secondary-colour line for the order number, truncated on one line. It is shared by the
 * pending and selectable layouts.
 */
@Composable
private fun InvoiceOrderNumber(
    orderNumber: String,
    textSecondary: Color
) {
    Text(
        text = "订单号 $orderNumber",
        color = textSecondary,
        fontSize = displayService.getFontSize(12f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * The product name on the left takes the remaining width and ellipsizes, so the red amount on the
 * right is always shown in full.
 */
@Composable
private fun InvoiceProductAmountRow(
    item: FapiaoItem,
    textPrimary: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.product,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // This reads item.totalFee, whereas the completed layout reads item.amount. Both fall back
        // to "0.00" when blank.
        Text(
            text = "¥ ${item.totalFee.ifBlank { "0.00" }}",
            modifier = Modifier.padding(start = 12.dp),
            color = InvoiceRed,
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
