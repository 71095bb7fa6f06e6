/*
 * Small Compose building blocks for a compact stock item, all drawing through StockAnyImage,
 * StockFastText or StockFastSegments. Each text helper passes its own font size, color and bold
 * settings. The tip icon is computed from a bill and placed at a fixed spot inside a Box. The
 * money text puts a label and an amount into one segmented line.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.TipResult

@Composable
internal fun BoxScope.StockSmTipIcon(bill: Bill) {
    // remember is keyed on bill, so getTip runs again only when a bill that is not equal to the
    // last one arrives; recompositions with the same bill reuse the cached TipResult.
    val tip: TipResult = remember(bill) { bookBillItemService.getTip(bill) }
    if (!tip.show) {
        return
    }
    // The offset counts from the Box's top-start corner, 252dp right and 38dp down, so the icon's
    // place does not follow the Box's size.
    StockAnyImage(
        model = tip.icon,
        contentDescription = null,
        modifier = Modifier.align(Alignment.TopStart).offset(252.dp, 38.dp).size(32.dp),
        contentScale = ContentScale.Fit,
    )
}

@Composable
internal fun StockSmOverlayIcon(icon: Int) {
    StockAnyImage(
        model = icon,
        contentDescription = null,
        modifier = Modifier.padding(start = 5.dp, end = 5.dp).size(60.dp),
    )
}

@Composable
internal fun StockSmTextPartsRow(leadingParts: List<String>, trailingText: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Every leading part gets a separator after it, so ["A", "B"] with "C" shows A | B | C,
        // and an empty list shows only the trailing text.
        leadingParts.forEach { part ->
            StockSmInfoText(part)
            StockSmSepLine()
        }
        // weight(1f) gives the trailing text all row width left after the leading parts.
        StockSmInfoText(trailingText, Modifier.weight(1f))
    }
}

@Composable
internal fun StockSmTitleText(text: String, modifier: Modifier = Modifier) {
    StockFastText(
        text = text,
        fontSize = 14f,
        color = colorResource(R.color.color_272727),
        modifier = modifier,
        bold = true,
    )
}

@Composable
internal fun StockSmInfoText(text: String, modifier: Modifier = Modifier) {
    StockFastText(
        text = text,
        fontSize = 12f,
        color = colorResource(R.color.color_8B8B8B),
        modifier = modifier,
    )
}

@Composable
internal fun StockSmPriceLabelText(text: String, fontSize: Float, color: Color, modifier: Modifier = Modifier) {
    StockFastText(
        text = text,
        fontSize = fontSize,
        color = color,
        modifier = modifier,
        bold = true,
    )
}

@Composable
internal fun StockSmAmountText(text: String, fontSize: Float, color: Color, modifier: Modifier = Modifier) {
    // Unlike the other text helpers, this one passes ellipsize = false and autoShrink = true.
    StockFastText(
        text = text,
        fontSize = fontSize,
        color = color,
        modifier = modifier,
        bold = true,
        ellipsize = false,
        autoShrink = true,
    )
}

@Composable
internal fun StockSmMoneyText(label: String, amount: String, labelFontSize: Float, amountFontSize: Float, color: Color, gap: Dp = 3.dp) {
    // The gap goes only before the amount; gap.value passes the raw dp number, so the default 3.dp
    // becomes 3f.
    StockFastSegments(
        listOf(
            StockFastTextSegment(label, labelFontSize, color),
            StockFastTextSegment(amount, amountFontSize, color, gapBeforeDp = gap.value),
        ),
        bold = true,
        autoShrink = true,
    )
}
