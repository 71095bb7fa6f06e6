package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.MoneyDisplay
import cn.valrorio.common.services.getBookBillItemService

@Composable
private fun StockBigDateRow(
    item: Bill,
    isSelectEnabled: Boolean,
    previewCostDisplay: MoneyDisplay
) {
    // Recomputed only when item changes, not on every recomposition.
    val sellBiller = remember(item) { getBookBillItemService().getGetcarPerson(item, 10) }
    val dateText: String
    val foot: String
    // Assessment is checked before exit, so a bill with both statuses set shows the assessment
    // date and label. Swapping these branches would change which date appears.
    when {
        item.assessStatus != 0 -> {
            dateText = item.assessDate.datePart() + " " + sellBiller
            foot = "评估"
        }
        item.exitStatus != 0 -> {
            dateText = item.exitDate.datePart() + " " + sellBiller
            foot = "退库"
        }
        else -> {
            foot = if (item.billType == "新车") "入" else "收"
            dateText = item.getCarDate.datePart() + " " + sellBiller
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        StockTextPartsRow(
            listOf(foot, dateText),
            modifier = Modifier.weight(1f)
        )
        // This follows the same assessment-first rule as the label. A blank assessed price shows
        // as "0万" instead of just "万".
        if (item.assessStatus != 0) {
            StockMoneyText(
                "评估收价",
                (item.assessPrice.ifBlank { "0" }) + "万",
                11f,
                11f,
                Color(0xFF279F45)
            )
        } else if (!isSelectEnabled && stockHasBottomPrice(item) && previewCostDisplay.money.name != "--") {
            StockCostText(previewCostDisplay)
        }
    }
}

/**
 * Either field being non-blank is enough.
 */
private fun stockHasBottomPrice(item: Bill): Boolean = item.staffMoney.isNotBlank() || item.floorPrice.isNotBlank()

@Composable
private fun StockBigDaysRow(item: Bill) {
    val mainColor = colorResource(R.color.color_606060)
    val accentColor = Color(0xFFC40000)
    val segments = buildList {
        add(
            StockFastTextSegment(
                text = if (item.assessStatus != 0) "评估" else "库龄",
                fontSize = 12f,
                color = mainColor
            )
        )
        add(
            StockFastTextSegment(
                text = (if (item.assessStatus != 0) item.assessDays else item.stockDays).toString(),
                fontSize = 13f,
                color = accentColor
            )
        )
        add(StockFastTextSegment(text = "天", fontSize = 12f, color = mainColor))
        // The preparation-days suffix appears only when that field is non-blank.
        if (item.carStatusDays.isNotBlank()) {
            add(StockFastTextSegment(text = " (含整备", fontSize = 10f, color = mainColor))
            add(StockFastTextSegment(text = item.carStatusDays, fontSize = 10f, color = accentColor))
            add(StockFastTextSegment(text = "天)", fontSize = 10f, color = mainColor))
        }
    }
    StockFastSegments(
        segmentList = segments,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        includeFontPadding = true
    )
}

@Composable
private fun StockBigKaipiaoRow(item: Bill) {
    // Emits nothing, so the row takes no space when there is no invoice text.
    if (item.kaipiao.isBlank()) return
    // Padding comes after height, so the 5dp sits inside the 20dp and leaves 15dp for content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.fp_icon),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(14.dp)
        )
        StockFastText(
            text = item.kaipiao,
            fontSize = 12f,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.weight(1f)
        )
    }
}
