/*
 * Renders one vehicle card, 120dp wide, from a BuyCarCardItemData: a cropped thumbnail, a title of
 * up to two lines, a column of one-line detail rows, a red price and a grey source line. Private
 * extension functions on the data build each shown string and decide which detail rows appear,
 * going by the trimmed carType, truckType and billType values. Every text size passes through
 * getDisplayService().getFontSize before becoming sp.
 */
package cn.valrorio.book.pages.book.customer.create.components.buy_car.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService

@Composable
fun CarItem(
  data: BuyCarCardItemData = BuyCarCardItemData(),
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier
      .width(120.dp)
      .padding(top = 8.dp, bottom = 6.dp)
  ) {
    ImageThumb(
      src = data.imageSource(),
      imageWidth = 100.dp,
      imageHeight = 75.dp,
      imageBorderRadius = 5.dp,
      objectFit = ContentScale.Crop,
    )
    Text(
      text = data.carSystemTitle(),
      modifier = Modifier
        .padding(top = 3.dp)
        .width(100.dp),
      color = colorResource(R.color.color_333333),
      fontWeight = FontWeight.Bold,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
      style = TextStyle(
        fontSize = getDisplayService().getFontSize(13f).sp,
        lineHeight = getDisplayService().getFontSize(14f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
      ),
    )
    // The detail rows depend on vehicle type: for carType "卡车货车" with truckType "挂车", mileage is
    // hidden and only the trailer row is added, while a "牵引车" truck gets both mileage and actuator
    // rows.
    Column(
      modifier = Modifier
        .padding(top = 1.dp)
        .width(100.dp),
    ) {
      // Placeholder text keeps the row height when there is no licence date
      InfoText(text = data.firstLicenceDateText().ifBlank { "1" }, modifier = Modifier
        .alpha(if (data.firstLicenceDateText().isBlank()) 0f else 1f))
      if (data.showMileage()) InfoText(data.mileageText())
      if (data.showTruckActuator()) InfoText(data.truckActuator.trim())
      if (data.showTrailerType()) InfoText(data.trailerType.trim())
      if (data.showTruckSeating()) InfoText(data.truckSeating.trim())
      if (data.showCarMotor()) InfoText(data.carMotor.trim())
    }
    Text(
      text = data.priceTextValue(),
      modifier = Modifier.padding(top = 2.dp),
      color = colorResource(R.color.color_C40000),
      fontWeight = FontWeight.Bold,
      style = TextStyle(
        fontSize = getDisplayService().getFontSize(14f).sp,
        lineHeight = getDisplayService().getFontSize(15f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
      ),
    )
    Text(
      text = data.sourceText.trim(),
      modifier = Modifier
        .padding(top = 1.dp)
        .width(100.dp),
      color = colorResource(R.color.color_8B8B8B),
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
      style = TextStyle(
        fontSize = getDisplayService().getFontSize(11f).sp,
        lineHeight = getDisplayService().getFontSize(12f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
      ),
    )
  }
}

/**
 * Shared style for the detail rows: one grey line cut with an ellipsis, with line height equal to
 * font size so stacked rows stay tight.
 */
@Composable
private fun InfoText(
  text: String,
  modifier: Modifier = Modifier,
) {
  Text(
    text = text,
    modifier = modifier,
    color = colorResource(R.color.color_8B8B8B),
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
    style = TextStyle(
      fontSize = getDisplayService().getFontSize(11f).sp,
      lineHeight = getDisplayService().getFontSize(11f).sp,
      platformStyle = PlatformTextStyle(includeFontPadding = false),
    ),
  )
}

/**
 * Returns a trimmed image string, or the R.drawable.empty resource id when carImg is blank, so the
 * result type is Any to carry either kind of source to ImageThumb.
 */
private fun BuyCarCardItemData.imageSource(): Any {
  val img = carImg.trim()
  return img.ifBlank { R.drawable.empty }
}

/**
 * A non-blank carTitle wins outright. Otherwise any bill type but "二手车" becomes a prefix, with
 * "抵押车" on a "卡车货车" replaced by the fixed "不能过户车丨". For example, bill "抵押车", type "私家车", system
 * "X" gives "抵押车 丨X".
 */
private fun BuyCarCardItemData.carSystemTitle(): String {
  if (carTitle.trim().isNotBlank()) return carTitle.trim()
  val bill = billType.trim()
  val type = carType.trim()
  val truck = truckType.trim()
  val system = carSystem.trim()
  val prefix = when {
    bill.isNotBlank() && bill != "二手车" -> if (type == "卡车货车" && bill == "抵押车") "不能过户车丨" else "$bill 丨"
    else -> ""
  }
  // Types other than "私家车" and "摩托车" insert truckType and a space; the final trim drops the stray
  // space when those parts are empty.
  return when (type) {
    "私家车", "摩托车" -> prefix + system
    else -> prefix + truck + " " + system
  }.trim()
}

private fun BuyCarCardItemData.firstLicenceDateText(): String {
  val date = firstLicenceDate.trim()
  // New cars ("新车") never show a licence date, so the card falls back to the invisible placeholder
  // row.
  if (date.isBlank() || billType.trim() == "新车") return ""
  return date
}

private fun BuyCarCardItemData.showMileage(): Boolean {
  val type = carType.trim()
  val truck = truckType.trim()
  return type == "私家车" || (type == "卡车货车" && truck != "挂车")
}

private fun BuyCarCardItemData.showTruckActuator(): Boolean {
  return carType.trim() == "卡车货车" && truckType.trim() in setOf("牵引车", "载货车", "自卸车", "搅拌车", "专用车")
}

private fun BuyCarCardItemData.showTrailerType(): Boolean {
  return carType.trim() == "卡车货车" && truckType.trim() == "挂车"
}

private fun BuyCarCardItemData.showTruckSeating(): Boolean {
  return carType.trim() == "卡车货车" && truckType.trim() == "面包车/轻客"
}

private fun BuyCarCardItemData.showCarMotor(): Boolean {
  return carType.trim() == "摩托车"
}

/**
 * Bare numbers get a unit appended, so "3.5" on a private car becomes "3.5万公里", while "12000公里" is
 * kept unchanged. A blank value returns "" but the row is still drawn when showMileage is true.
 */
private fun BuyCarCardItemData.mileageText(): String {
  val value = vehicleMileage.trim()
  if (value.isBlank()) return ""
  if (value.contains("公里")) return value
  return value + if (carType.trim() == "摩托车") "公里" else "万公里"
}

/**
 * The priceText value takes precedence, and externalBiddingPrice is used only when priceText is
 * blank after trimming.
 */
private fun BuyCarCardItemData.priceTextValue(): String {
  return priceText.trim().ifBlank { externalBiddingPrice }.withPriceUnit()
}

/**
 * Checks run in order: blank gives "暂未标价", "-1" gives "面议" before the numeric test could turn it
 * into "-1万", and text already holding a unit is kept. "12.8" becomes "12.8万", and non-numeric
 * text passes through unchanged.
 */
private fun String.withPriceUnit(): String {
  val value = trim()
  if (value.isBlank()) return "暂未标价"
  if (value == "-1") return "面议"
  if (value == "面议" || value == "暂未标价") return value
  if (value.contains("万") || value.contains("元")) return value
  return if (value.toDoubleOrNull() != null) value + "万" else value
}
