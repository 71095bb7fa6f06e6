package cn.valrorio.common.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.MoneyDisplay
import cn.valrorio.common.services.bookBillItemService

// Small Compose helpers for the stock item's separator line and triangle tag, plus plain
// functions that derive display text and flags from a Bill.

@Composable
private fun StockSmSepLine() {
    BillItemSepLine()
}

@Composable
private fun StockSmTriangleTag(icon: Int, text: String, modifier: Modifier, textModifier: Modifier) {
    Box(contentAlignment = Alignment.TopStart, modifier = modifier.size(22.5.dp)) {
        StockAnyImage(icon, null, modifier = Modifier.size(22.5.dp))
        StockFastText(
            text = text,
            fontSize = 10f,
            color = Color.White,
            modifier = textModifier,
            singleLine = true,
            bold = false,
        )
    }
}

private fun getStockSmStarCount(item: Bill): Int {
    // A non-numeric or empty carStar gives 0 stars; numbers are clamped, so "7" shows 5 and "-2"
    // shows 0.
    return item.carStar.toIntOrNull()?.coerceIn(0, 5) ?: 0
}

private fun getSmBillTypeText(item: Bill): String {
    val billType = item.billType
    return when {
        billType.isBlank() || billType == "二手车" -> ""
        item.carType == "卡车货车" && billType == "抵押车" -> "不能过户车"
        else -> billType
    }
}

private fun getSmCarSystemText(item: Bill): String {
    return if (item.carType == "私家车" || item.carType == "摩托车") {
        item.carSystem
    } else {
        val truckType = item.truckType.trim()
        // The final trim drops the trailing space when carSystem is empty.
        if (truckType.isBlank()) item.carSystem else "$truckType ${item.carSystem}".trim()
    }
}

private fun shouldShowSmSeatText(item: Bill): Boolean {
    return item.zuowei > 0 && item.zuowei != 5 && item.carType == "私家车" && !(item.carInfoType == "手动" && item.zuowei == 2)
}

private fun getSmStockDayText(item: Bill): String {
    return (if (item.assessStatus != 0) item.assessDays else item.stockDays).toString()
}

private fun getSmStockDateText(item: Bill): String {
    // Assessment takes precedence over exit, and both over the receive date. This matches
    // getSmStockDayText preferring assessDays.
    return when {
        item.assessStatus != 0 -> {
            val date = item.assessDate.smDatePart()
            if (date.isBlank()) "" else "${date}评估"
        }
        item.exitStatus != 0 -> {
            val date = item.exitDate.smDatePart()
            if (date.isBlank()) "" else "${date}退库"
        }
        else -> {
            val date = item.getCarDate.smDatePart()
            if (date.isBlank()) "" else "${date}${if (item.billType == "新车") "入" else "收"}"
        }
    }
}

private fun shouldShowSmExternalPrice(item: Bill, multiSelectionVisible: Boolean, hidePrice: Boolean): Boolean {
    // Once neither flag is set, exactly one of this and shouldShowSmNoPrice is true.
    return !multiSelectionVisible && !hidePrice && item.externalBiddingPrice.isNotBlank()
}

private fun shouldShowSmNoPrice(item: Bill, multiSelectionVisible: Boolean, hidePrice: Boolean): Boolean {
    return !multiSelectionVisible && !hidePrice && item.externalBiddingPrice.isBlank()
}

private fun getSmExternalPriceText(item: Bill): String {
    return if (item.externalBiddingPrice == "-1") "面议" else "${item.externalBiddingPrice}万"
}

private fun shouldShowSmBottomChengben(
    item: Bill,
    multiSelectionVisible: Boolean,
    hidePrice: Boolean,
    chengbenPriceInfo: MoneyDisplay,
): Boolean {
    return !multiSelectionVisible && !hidePrice && stockSmHasBottomPrice(item) && chengbenPriceInfo.money.name != "--"
}

private fun stockSmHasBottomPrice(item: Bill): Boolean {
    return item.staffMoney.isNotBlank() || item.floorPrice.isNotBlank()
}

private fun getSmInfos2HeadList(item: Bill): List<String> {
    val list = bookBillItemService.getInfos2List(item)
    // Every entry but the last goes to the head list, and the last is shown by
    // getSmInfos2TailText. So [a, b, c] splits into [a, b] and c, and a list of one entry leaves
    // the head list empty.
    return if (list.size <= 1) emptyList() else list.dropLast(1)
}

private fun getSmInfos2TailText(item: Bill): String {
    return bookBillItemService.getInfos2List(item).lastOrNull().orEmpty()
}

private fun shouldShowSmStatusDays(item: Bill): Boolean {
    return item.carStatusDays.isNotBlank() || item.overview.isNotBlank()
}

private fun String.smDatePart(): String {
    // Only the text before the first space is kept, so "x y" gives "x"; blank input gives "".
    return trim().split(" ").firstOrNull().orEmpty()
}

// Six hex digits get full alpha; eight are taken as ARGB.
private fun colorFromHexSm(value: String): Color {
    val normalized = value.trim().removePrefix("#")
    val hex = normalized.toLongOrNull(16) ?: return Color.Unspecified
    return when (normalized.length) {
        // The alpha byte is OR'd in so six-digit colors are opaque, e.g. "336699" becomes
        // 0xFF336699.
        6 -> Color(0xFF000000 or hex)
        8 -> Color(hex)
        else -> Color.Unspecified
    }
}
