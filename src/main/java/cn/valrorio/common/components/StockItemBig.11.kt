package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.MoneyDisplay
import cn.valrorio.common.services.getBookBillItemService

@Composable
private fun StockExternalPrice(
    bill: Bill,
    priceText: String
) {
    // Keyed on bill.priceType only, so the image lookup reruns when the price type changes and is
    // reused for any other change to the bill.
    val info = remember(bill.priceType) {
        getBookBillItemService().getPriceImg(bill.priceType)
    }
    // Only the "priceimg" class gets an image badge in front of the amount; every other class
    // falls back to the fixed text label.
    if (info.className == "priceimg") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockAnyImage(
                info.url,
                null,
                Modifier
                    .padding(end = 5.dp)
                    .size(24.dp, 15.dp),
                ContentScale.Fit
            )
            StockAmountText(priceText, 13f, Color(0xFFC40000))
        }
    } else {
        StockMoneyText("标价", priceText, 13f, 13f, Color(0xFFC40000))
    }
}

@Composable
private fun StockPriceLabelText(text: String, size: Float, color: Color, modifier: Modifier = Modifier) {
    StockFastText(text = text, size = size, color = color, modifier = modifier, singleLine = true)
}

/**
 * Tabular numbers give every digit the same width, so amounts in stacked rows line up.
 */
@Composable
private fun StockAmountText(text: String, size: Float, color: Color, modifier: Modifier = Modifier) {
    StockFastText(
        text = text,
        size = size,
        color = color,
        modifier = modifier,
        singleLine = true,
        bold = false,
        tabularNumbers = true
    )
}

@Composable
private fun StockMoneyText(
    label: String,
    value: String,
    labelSize: Float,
    valueSize: Float,
    color: Color,
    spacing: Dp = 3.dp
) {
    // Label and value sit on one line, and the gap is placed only before the value.
    StockFastSegments(
        segments = listOf(
            StockFastTextSegment(label, labelSize, color),
            StockFastTextSegment(value, valueSize, color, gap = spacing)
        ),
        singleLine = true,
        tabularNumbers = true
    )
}

@Composable
private fun StockCostText(result: MoneyDisplay) {
    val color = colorFromHex(result.color)
    // The amount is shown as money.name followed by 元, in the colour parsed from result.color.
    StockMoneyText("${result.text}", "${result.money.name}元", 13f, 13f, color)
}

@Composable
private fun StockSmallLabel(text: String, textColor: Color, top: Dp) {
    // The box has a fixed size of 86 by 15 dp, so longer text stays on one line inside it.
    Box(
        modifier = Modifier
            .padding(top = top)
            .size(86.dp, 15.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        StockFastText(
            text = text,
            size = 10f,
            color = textColor,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textAlign = TextAlign.Center
        )
    }
}
