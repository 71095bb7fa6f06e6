package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

@Composable
private fun PriceText(
    price: String,
    unit: String,
    icon: String,
) {
    // Branch order matters: a blank price shows a fixed placeholder label, and "-1" is checked
    // before the general case so it shows a fixed label instead of the number.
    when {
        price.isBlank() -> Text(
            text = "暂未标价",
            modifier = Modifier,
            color = Color(0xFFC40000),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp
        )

        price == "-1" -> {
            Text(
                text = "面议",
                modifier =Modifier,
                color = Color(0xFFC40000),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 31.sp
            )
        }

        else -> {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is optional; a blank URL leaves only the price and unit in the row.
                if (icon.isNotBlank()) {
                    AsyncImage(
                        model = icon,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .width(38.4.dp)
                            .height(24.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                Text(
                    text = price,
                    modifier = Modifier,
                    color = Color(0xFFC40000),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 31.sp
                )
                // The unit is aligned to the row bottom so it sits near the baseline of the larger
                // price text.
                Text(
                    text = unit,
                    modifier = Modifier
                        .align(Alignment.Bottom)
                        .padding(start = 5.dp, bottom = 4.dp),
                    color = Color(0xFFC40000),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 17.sp
                )
            }
        }
    }
}

@Composable
private fun PriceDiffLines(state: InfoPriceState) {
    val newPrice = state.newPrice
    // When newPrice is shown, it is the only line; the early return hides the other three entries.
    if (newPrice.show) {
        PriceDiffRow(
            "新车价:${newPrice.price1}",
            if (newPrice.show2) newPrice.price2 ?: "" else ""
        )
        return
    }
    // The other three can each be on or off independently and share one row. If none is shown, the
    // row is empty.
    Row(
        modifier = Modifier
            .padding(top = 2.5.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (state.carPrice.show) {
            // The second value appears only when show2 is set and price2 is non-null. Otherwise an
            // empty string is passed, so the label and separator still render.
            PriceDiffInline(
                "新车含税价:${state.carPrice.price1}万",
                if (state.carPrice.show2) state.carPrice.price2 ?: "" else ""
            )
        }
        if (state.zhidaojia.show) {
            PriceDiffInline(
                "新车指导价:${state.zhidaojia.price1}万",
                if (state.zhidaojia.show2) state.zhidaojia.price2 ?: "" else ""
            )
        }
        if (state.newEnergy.show) {
            PriceDiffInline(
                "新车价:${state.newEnergy.price1}万",
                if (state.newEnergy.show2) state.newEnergy.price2 ?: "" else ""
            )
        }
    }
}

@Composable
private fun PriceDiffRow(typeLine: String, middle: String) {
    Row(
        modifier = Modifier
            .padding(top = 2.5.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PriceDiffInline(typeLine, middle)
    }
}

/**
 * Emits three siblings with no container of its own, so they lay out in the caller's Row.
 */
@Composable
private fun PriceDiffInline(
    typeLine: String,
    middle: String,
) {
    Text(
        text = typeLine,
        modifier = Modifier,
        color = Color(0xFF999999),
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    )
    // Padding comes before width, so the grey line is 1dp wide inside 5dp side gaps. Drawn height
    // is 11.92 - 1.43 - 1.5 = 8.99dp.
    Box(
        modifier = Modifier
            .height(11.92.dp)
            .padding(start = 5.dp, end = 5.dp)
            .padding(top = 1.43.dp, bottom = 1.5.dp)
            .width(1.dp)
            .background(Color(0xFFEFEFEF))
    )
    Text(
        text = middle,
        modifier = Modifier,
        color = Color(0xFF444444),
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    )
}
