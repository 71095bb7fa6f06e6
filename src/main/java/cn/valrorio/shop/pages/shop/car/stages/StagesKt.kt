/*
 * Renders a stages bill's price area in Compose, with no state of its own. PriceText picks large
 * red text from the bill's current price, and PriceInfoRows lays out secondary price lines built
 * from the bill's info objects. Every font size passes through displayService.getFontSize before
 * becoming sp, and all values are read from StagesBill on each composition.
 */
package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

private val StageRed = Color(0xFFC40000)

@Composable
internal fun PriceText(bill: StagesBill) {
    // The string returned by currentPrice() selects one of three branches: blank, the literal
    // "-1", or any other value, which is printed as the price.
    val text = bill.currentPrice()
    if (text.isBlank()) {
        Text(
            text = "暂未标价",
            color = StageRed,
            fontSize = displayService.getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(25f).sp
        )
    } else if (text == "-1") {
        // The exact string "-1" acts as a marker and shows a fixed label instead of a number.
        Text(
            text = "面议",
            color = StageRed,
            fontSize = displayService.getFontSize(30f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(31f).sp
        )
    } else {
        Row(verticalAlignment = Alignment.Bottom) {
            val img = bill.priceImageUrl()
            // The price image is optional; with a blank URL the row starts straight with the
            // number text.
            if (img.isNotBlank()) {
                AsyncImage(
                    model = img,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 5.dp, bottom = 3.dp).size(38.4.dp, 24.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Text(
                text = text,
                modifier = Modifier.padding(bottom = 0.dp),
                color = StageRed,
                fontSize = displayService.getFontSize(30f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(31f).sp
            )
            // The smaller unit suffix sits after the number, and the row's bottom alignment keeps
            // the two texts on a shared baseline.
            Text(
                text = "万",
                modifier = Modifier.padding(start = 5.dp, bottom = 2.dp),
                color = StageRed,
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(17f).sp
            )
        }
    }
}

// A shown new-car price takes the place of the row; otherwise every available price is listed.
@Composable
internal fun PriceInfoRows(bill: StagesBill, newCarPrice: Double, carTax: Double, zhidaojia: Double) {
    // When newPriceInfo reports show, it alone is drawn and the function returns, so the three
    // rows below are never built.
    val newEnergy = bill.newPriceInfo(carTax, zhidaojia)
    if (newEnergy.show) {
        PriceInfoLine("新车价:${newEnergy.price1}", newEnergy.price2.takeIf { newEnergy.show2 })
        return
    }
    // Add order fixes the left-to-right order; each label keeps its info object so show2 and
    // price2 can be read when drawing.
    val rows = buildList {
        bill.carPriceInfo(newCarPrice).takeIf { it.show }?.let { add("新车含税价:${it.price1}万" to it) }
        bill.zhidaojiaInfo(zhidaojia).takeIf { it.show }?.let { add("新车指导价:${it.price1}万" to it) }
        bill.newEnergyInfo(zhidaojia).takeIf { it.show }?.let { add("新车价:${it.price1}万" to it) }
    }
    // With no visible rows, no Row is emitted, so its top padding takes no space.
    if (rows.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        rows.forEach { (text, info) ->
            PriceInfoLine(
                text,
                info.price2.takeIf { info.show2 },
                Modifier.padding(end = 10.dp)
            )
        }
    }
}
