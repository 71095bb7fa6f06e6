package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SepLine() {
    Spacer(
        modifier = Modifier
            .padding(horizontal = 5.dp)
            .size(width = 0.5.dp, height = 12.5.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

@Composable
private fun CornerImage(
    icon: Int,
    modifier: Modifier
) {
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = modifier.size(27.5.dp)
    )
}

@Composable
private fun TriangleTextTag(
    icon: Int,
    text: String,
    modifier: Modifier,
    textModifier: Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.matchParentSize()
        )
        Text(
            text = text,
            modifier = textModifier,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// The placeholder depends on how many digits follow the dot in the mileage value.
private fun Bill.noPriceText() = when {
    // Without a dot, substringAfter returns the empty default, so the length is 0 and the second
    // text is used. For example, "12.3456" has 4 digits after the dot and gets the first text.
    vehicleMileage.substringAfter('.', "").length >= 4 -> "暂无标价"
    else -> "不标价不同步店铺"
}

private fun Bill.externalBiddingPriceText(): String {
    val value = externalBiddingPrice.trim()
    // The value "-1" shows a fixed label instead of an amount. A blank value becomes "0万".
    return if (value == "-1") "面议" else value.moneyWan()
}

private fun Bill.statusDateText(status: String): String {
    val raw = when {
        assessStatus > 0 -> assessDate
        exitStatus > 0 -> exitDate
        status == "已售" -> saleDate
        else -> getCarDate
    }.substringBefore(' ')
    val date = raw.trim()
    // The branches run in the same order as the date selection above, so the label always matches
    // the date that was picked.
    return when {
        date.isBlank() -> ""
        assessStatus > 0 -> "${date}评估"
        exitStatus > 0 -> "${date}退库"
        status == "已售" -> "${date}售"
        billType == "新车" -> "${date}入"
        else -> "${date}收"
    }
}

private fun Bill.showSoldMoney(): Boolean {
    val value = soldMoney.name.trim()
    // "--" is what moneyName puts out for a blank name, so it counts as having no value.
    return value.isNotBlank() && value != "--"
}

private fun MoneyInfo.moneyName(): String {
    val value = name.trim()
    return value.ifBlank { "--" }
}

private fun String.moneyWan(): String {
    // " 3.5 " becomes "3.5万", and a blank value becomes "0万".
    val value = trim().ifBlank { "0" }
    return "${value}万"
}

private fun String.yuanText(): String {
    val value = trim().ifBlank { "0" }
    return "${value}元"
}

// Maps a color hint contained in the value to a color resource.
private fun String.moneyColor(): Int {
    // Lowercasing lets "A98" match as well. The first matching hint wins, and values with no hint
    // get the C40000 color.
    val lower = lowercase()
    return when {
        lower.contains("279") -> R.color.color_279F45
        lower.contains("a98") -> R.color.color_A98B27
        lower.contains("606") -> R.color.color_606060
        else -> R.color.color_C40000
    }
}
