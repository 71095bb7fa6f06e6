/*
 * Builds and draws a one-line header strip that summarises a vehicle from loose string fields: a
 * date, a description, a seat count and a price, joined by spaces. CarSystemHeader passes its raw
 * parameters to buildCarSystemHeaderText. That function trims each field, picks a date according
 * to billType, may prefix the truck type, and gets seat and price text from the two formatter
 * helpers. When the assembled text is empty, nothing is emitted. The closed flag adds a leading
 * image, and showBillDetail both makes the row clickable and appends a label with an icon.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService

@Composable
fun CarSystemHeader(
    text: String = "",
    modifier: Modifier = Modifier,
    closed: Boolean = false,
    billType: String = "",
    firstLicenceDate: String = "",
    departureDate: String = "",
    carType: String = "",
    truckType: String = "",
    seatCount: String = "",
    price: String = "",
    showBillDetail: Boolean = false,
    onBillDetailClick: () -> Unit = {}
) {
    val displayText = buildCarSystemHeaderText(
        systemDesc = text,
        billType = billType,
        firstLicenceDate = firstLicenceDate,
        departureDate = departureDate,
        carType = carType,
        truckType = truckType,
        seatCount = seatCount,
        price = price
    )
    // Returning early means an empty header takes no space, even when closed or showBillDetail is
    // set.
    if (displayText.isEmpty()) return

    // The 35.dp height cap combined with clipToBounds keeps large display-scaled fonts from
    // growing the strip; any overflow is clipped rather than laid out.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 35.dp)
            .clipToBounds()
            .background(colorResource(id = R.color.color_F0F0F0))
            .then(
                if (showBillDetail) {
                    // Because clickable comes before padding in the chain, the tap area covers the
                    // whole row, including the start padding.
                    Modifier.clickable(onClick = onBillDetailClick)
                } else {
                    Modifier
                }
            )
            .padding(start = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (closed) {
            Image(
                painter = painterResource(id = R.drawable.closed_acct),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(16.dp)
            )
        }
        // weight(1f) gives the text only the width left over by the image and detail label, so a
        // long summary ends in an ellipsis instead of pushing the label out.
        Text(
            text = displayText,
            color = Color(0xFFC40000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (showBillDetail) {
            Row(
                modifier = Modifier.padding(start = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "车辆详情",
                    color = colorResource(id = R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
                Icon(
                    symbol = "\uEAC3",
                    iconSize = 13f,
                    iconColor = colorResource(id = R.color.color_8B8B8B)
                )
            }
        }
    }
}

private fun buildCarSystemHeaderText(
    systemDesc: String,
    billType: String,
    firstLicenceDate: String,
    departureDate: String,
    carType: String,
    truckType: String,
    seatCount: String,
    price: String
): String {
    val description = systemDesc.trim()
    // For any bill type other than "新车", the first licence date is shown as given. For "新车", the
    // departure date gets an "出厂" suffix, so " D " becomes "D出厂". A blank chosen date yields no
    // date part.
    val dateText = when {
        billType.trim() != "新车" && firstLicenceDate.isNotBlank() -> firstLicenceDate.trim()
        billType.trim() == "新车" && departureDate.isNotBlank() -> "${departureDate.trim()}出厂"
        else -> ""
    }
    val currentCarType = carType.trim()
    val currentTruckType = truckType.trim()
    val licenseText = when {
        // The truck type is prefixed only when carType is "卡车货车" and the description does not
        // already contain it. For example, truck "T" with description "S" gives "T S", and an
        // empty description gives just "T".
        currentCarType == "卡车货车" && currentTruckType.isNotEmpty() && description.isNotEmpty() && description.contains(currentTruckType).not() -> "$currentTruckType $description"
        currentCarType == "卡车货车" && currentTruckType.isNotEmpty() && description.isEmpty() -> currentTruckType
        else -> description
    }
    val seatText = formatCarSystemHeaderSeat(seatCount)
    val priceText = formatCarSystemHeaderPrice(price)
    // Parts already contained in the description are not repeated
    return buildList {
        // Parts are ordered date, description, seat, then price. For example, licenseText "S 5座"
        // with seatCount "5" omits the seat part.
        if (dateText.isNotEmpty() && !licenseText.contains(dateText)) add(dateText)
        if (licenseText.isNotEmpty()) add(licenseText)
        if (seatText.isNotEmpty() && !licenseText.contains(seatText)) add(seatText)
        if (priceText.isNotEmpty() && !licenseText.contains(priceText)) add(priceText)
    }.joinToString(" ")
}

private fun formatCarSystemHeaderSeat(seatCount: String): String {
    val count = seatCount.trim()
    return when {
        // A blank value or exactly "0" produces no seat text. "5" becomes "5座", while "5座" is kept
        // as is, so the suffix is never doubled.
        count.isEmpty() || count == "0" -> ""
        count.endsWith("座") -> count
        else -> "${count}座"
    }
}

private fun formatCarSystemHeaderPrice(price: String): String {
    val value = price.trim()
    return when {
        // A blank value or exactly "0" is dropped, and "面议" is kept unchanged. Values already
        // ending in "万", "万元" or "元" are kept. Any other value gets "万元" appended, so "12.5"
        // becomes "12.5万元".
        value.isEmpty() || value == "0" -> ""
        value == "面议" -> value
        value.endsWith("万") || value.endsWith("万元") || value.endsWith("元") -> value
        else -> "${value}万元"
    }
}
