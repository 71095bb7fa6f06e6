package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.R
import cn.valrorio.common.models.Bill

@Composable
private fun SoldBigSaleRow(bill: Bill) {
    // The sale row is only drawn while the bill is neither under assessment nor exited
    if (bill.assessStatus != 0 || bill.exitStatus != 0) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Layout(
            content = {
                // 售 sale info
                SoldBigInfoText("售")
                SoldBigSepLine()
                SoldFastText(soldBigDatePart(bill.saleDate), 12f, colorResource(R.color.color_8B8B8B),
                    ellipsize = false)
                SoldFastText(bill.salePerson, 12f, colorResource(R.color.color_8B8B8B),
                    ellipsize = true)
                SoldFastText(soldBigPersonShort(bill.salePerson), 12f, colorResource(R.color.color_8B8B8B),
                    ellipsize = false)
                SoldBigSepLine()

                // 库龄 (stock age)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    SoldFastText("库龄", 12f, colorResource(R.color.color_606060), bold = true)
                    SoldFastText(bill.stockDays.toString(), 13f, Color(0xFFC40000), bold = true)
                    SoldFastText("天", 12f, colorResource(R.color.color_606060), bold = true)
                    // The preparation-days segment is added only for a non-blank value.
                    if (bill.carStatusDays.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            SoldFastText("(含整备", 12f, colorResource(R.color.color_606060), bold = true)
                            SoldFastText(bill.carStatusDays, 13f, Color(0xFFC40000),
                                modifier = Modifier.padding(start = 2.dp, end = 2.dp),
                                bold = true)
                            SoldFastText("天)", 12f, colorResource(R.color.color_606060), bold = true)
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0)
            // Measuring with minWidth 0 lets each child keep its natural width, so the width sum
            // below reflects the real content.
            val placeables = measurables.map { it.measure(loose) }
            // Show the full salesperson name when everything fits, otherwise its short form
            val withFullName = placeables.filterIndexed { index, _ -> index != 4 }
            val shown = if (withFullName.sumOf { it.width } <= constraints.maxWidth) {
                withFullName
            } else {
                // This fallback is used without re-checking whether the short-name set fits.
                placeables.filterIndexed { index, _ -> index != 3 }
            }
            // With no children the height is 0.
            val height = shown.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, height) {
                var x = 0
                shown.forEach { placeable ->
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                    x += placeable.width
                }
            }
        }
    }
}
