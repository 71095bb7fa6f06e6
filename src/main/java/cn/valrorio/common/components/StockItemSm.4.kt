package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.MoneyDisplay

@Composable
private fun StockSmContent(
    item: Bill,
    selected: Boolean,
    hidePrice: Boolean,
    chengbenInfo: MoneyDisplay
) {
    // Each derived text is keyed on item only, so it is recomputed when the bill changes but not
    // when selected or hidePrice change.
    val infos2 = remember(item) { getSmInfos2HeadList(item) }
    val infos2Tail = remember(item) { getSmInfos2TailText(item) }
    val showSeatNumber = remember(item) { shouldShowSmSeatText(item) }
    val days = remember(item) { getSmStockDayText(item) }
    val stockDate = remember(item) { getSmStockDateText(item) }

    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(45.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a fixed 45.dp height and SpaceBetween, the first row is pinned to the top and the
        // second to the bottom, whatever their own heights.
        Column(
            modifier = Modifier
                .height(45.dp)
                .weight(1f),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight lets the text take the leftover width while the price keeps its natural
                // width at the right edge.
                StockSmTextPartsRow(
                    parts = infos2,
                    tail = infos2Tail,
                    modifier = Modifier.weight(1f)
                )
                StockSmTopPrice(
                    bill = item,
                    selected = selected,
                    hideDealPrice = hidePrice
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The separator is drawn only together with the seat text, so a hidden seat
                    // never leaves a leading divider.
                    if (showSeatNumber) {
                        StockFastText(
                            text = item.zuowei + "座",
                            fontSize = 12f,
                            color = Color(0xFFC40000),
                            bold = true
                        )
                        StockSmSepLine()
                    }
                    StockFastSegments(
                        listOf(
                            StockFastTextSegment(
                                if (item.assessStatus != 0) "评估" else "库龄",
                                12f,
                                colorResource(R.color.color_606060),
                                true
                            ),
                            StockFastTextSegment(days, 13f, Color(0xFFC40000), true),
                            StockFastTextSegment("天", 12f, colorResource(R.color.color_606060), true)
                        )
                    )
                    StockSmSepLine()
                    StockSmInfoText(stockDate)
                }

                StockSmBottomPrice(
                    bill = item,
                    selected = selected,
                    hideDealPrice = hidePrice,
                    moneyDisplay = chengbenInfo
                )
            }
        }
    }
}

@Composable
fun StockItemSm(bill: Bill, selected: Boolean) {
    // Defaults: deal price visible, amounts shown in WAN, no menu items.
    StockItemSm(
        bill = bill,
        selected = selected,
        hideDealPrice = false,
        moneyDisplay = MoneyDisplay.WAN,
        menuItems = emptyList()
    )
}
