package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.layout.Row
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
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import org.json.JSONObject

// Shows the price; a blank price is "not priced yet" and "-1" means negotiable.
@Composable
private fun PriceContent(item: ShopCar, fuzzyPriceType: Int, modifier: Modifier = Modifier) {
    val priceText = item.price(fuzzyPriceType)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        when {
            priceText.isBlank() -> {
                Text("暂未标价", color = Color(0xFFC40000), fontSize = displayService.getFontSize(13f).sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp)
            }

            priceText == "-1" -> {
                Text("面议", color = Color(0xFFC40000), fontSize = displayService.getFontSize(18f).sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp)
            }

            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (item.priceImg().isNotBlank()) {
                        AsyncImage(
                            model = item.priceImg(),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 5.dp)
                                .size(width = 28.dp, height = 17.5.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Text(priceText, color = Color(0xFFC40000), fontSize = displayService.getFontSize(21f).sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp)
                    Text(item.priceUnit(fuzzyPriceType), color = Color(0xFFC40000), fontSize = displayService.getFontSize(18f).sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                }
            }
        }
    }
}

private fun ShopCar.imageModel(): Any {
    val first = firstImage()
    if (first.isNotBlank()) {
        return first.appendQuery("x-oss-process=style/suoluetu")
    }
    // Without a photo, a JPEG frame grabbed from the video is used, and the bundled empty drawable
    // is the last resort.
    if (carVideo.isNotBlank()) {
        return carVideo.fillImageUrl().appendQuery("x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast")
    }
    return R.drawable.empty
}

private fun ShopCar.firstImage(): String {
    val raw = carImg
    return when (raw) {
        is ImageList -> raw.first
        is Map<*, *> -> raw.entries.associate { it.key.toString() to it.value }["first"].asString().fillImageUrl()
        is JSONObject -> raw.toMap()["first"].asString().fillImageUrl()
        is String -> {
            // A string that does not parse as JSON is used directly as the image URL.
            val trimmed = raw.trim()
            if (trimmed.isBlank()) ""
            else runCatching { JSONObject(trimmed).toMap()["first"].asString().fillImageUrl() }.getOrElse { trimmed.fillImageUrl() }
        }

        else -> ""
    }.trim()
}

private fun ShopCar.carSystemText(): String {
    // Used cars get no bill-type prefix, and mortgaged trucks are relabelled as non-transferable.
    var text = billType
    if (text != "二手车") {
        if (carType == "卡车货车" && text == "抵押车") {
            text = "不能过户车"
        }
        text += "丨"
    } else {
        text = ""
    }
    if (carType == "私家车") {
        text += carSystem
    } else {
        text += truckType + " " + carSystem
    }
    return text
}

private fun ShopCar.pinpai(): String {
    var text = carSystemText()
    if (text.contains(" ")) {
        // Keeps the text before the first "款" minus its 4-character year, so "宝马2019款 ..." gives
        // "宝马".
        text = text.split("款")[0].dropLastSafe(4)
    }
    return text
}

private fun ShopCar.chexing(): String {
    var carSystem = carSystemText()
    if (!carSystem.contains("款")) {
        return carSystem
    }
    // For "宝马2019款 3系 320i 25万", the year is the last 4 characters before the first "款" ("2019"),
    // and the text after it loses its final token, giving "2019款 3系 320i".
    val split = carSystem.split("款")
    var txt = split.getOrElse(1) { "" }
    // A name like "2019款 改款 X" splits into "2019", " 改", " X", so the "改款" label is rebuilt from
    // the third piece.
    if (txt == " 改" || txt == "改") {
        txt = "改款" + split.getOrElse(2) { "" }
    }
    val modelYear = split.firstOrNull().orEmpty().takeLastSafe(4)
    if (txt.contains("万")) {
        // Drop the trailing price token after the model name
        val items = txt.trim().split(" ").filter { it.isNotBlank() }.toMutableList()
        if (items.isNotEmpty()) {
            items.removeAt(items.lastIndex)
        }
        txt = items.joinToString(" ")
        carSystem = "${modelYear}款 ${txt}"
    } else {
        carSystem = "${modelYear}款 ${txt}"
    }
    return carSystem.trim()
}

private fun ShopCar.isNotNewCar(): Boolean = billType != "新车"

private fun ShopCar.showFirstLicenceDate(): Boolean = firstLicenceDate.isNotBlank() && isNotNewCar()

private fun ShopCar.showPrivateSeat(): Boolean {
    // The seat count is hidden when it is 5, and also for a 2-seat manual car.
    return zuowei > 0 &&
            zuowei != 5 &&
            !(carInfoType == "手动" && zuowei == 2)
}

private fun ShopCar.truckType1(): Boolean {
    return truckType == "牵引车" ||
            truckType == "载货车" ||
            truckType == "自卸车" ||
            truckType == "搅拌车" ||
            truckType == "专用车"
}

private fun ShopCar.truckType2(): Boolean = truckType == "挂车"

private fun ShopCar.truckType3(): Boolean = truckType == "面包车/轻客" || truckType == "皮卡"

// Masks the price by fuzzy type: 1 hides the decimals, 2 hides the last integer digit, 3 means negotiable.
private fun ShopCar.rawPrice(fuzzyPriceType: Int): String {
    // Falls back through the price fields in this order, and a blank value at any level moves on
    // to the next one.
    val original = shopPrice.ifBlank {
        externalBiddingPrice.ifBlank {
            hallShopPrice.ifBlank {
                hallPrice
            }
        }
    }
    return when (fuzzyPriceType) {
        // Type 1 masks every decimal digit, so "12.35" becomes "12.xx" and a whole number "12"
        // becomes "12.x".
        1 -> if (!original.contains('.')) {
            "$original.x"
        } else {
            val integer = original.substringBefore('.')
            val decimal = original.substringAfter('.', "")
            "$integer.${"x".repeat(decimal.length)}"
        }

        // Type 2 masks only the last integer digit and keeps the decimals, so "12.35" becomes
        // "1x.35" and "12" becomes "1x".
        2 -> if (!original.contains('.')) {
            original.dropLastSafe(1) + "x"
        } else {
            val integer = original.substringBefore('.')
            val decimal = original.substringAfter('.', "")
            integer.dropLastSafe(1) + "x." + decimal
        }

        // "-1" is the same sentinel that PriceContent renders as negotiable.
        3 -> "-1"
        else -> original
    }
}
