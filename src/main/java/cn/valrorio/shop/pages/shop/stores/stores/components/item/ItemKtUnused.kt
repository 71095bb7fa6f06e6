/*
 * Builds the parts of a car listing card from one ShopCar. The parts are a 240dp image header with
 * a cover and an optional video button, and a white text block that shows the title, the info
 * line, and then either a report row or the remarks. There are also horizontally scrolling spec
 * rows for trucks and motor vehicles, and rows for price and price unit. Taps are passed out
 * through an onAction callback that takes an action name and an argument map, such as "carVideo"
 * and "detectionReport". The only state held here is the remembered scroll positions.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.ShopCar
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.shop.R
import org.json.JSONArray
import org.json.JSONObject
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Draws the 240dp header with a background strip or the default picture, a 90dp frame and the
 * cover thumbnail at the bottom left, and a play button at the bottom right. Box children are
 * stacked in call order, so each later child paints over the earlier ones.
 */
@Composable
private fun CarImageBox(
    car: ShopCar,
    onAction: (String, Map<String, Any?>) -> Unit,
) {
    // The whole header area is a fixed 240dp tall; the background, frame, cover and video button
    // are all laid out inside it.
    val imageHeight = 240.dp
    // "image" is null when the car has no images, so the receiver of "carVideo" must accept a
    // missing poster.
    val playVideo = {
        onAction(
            "carVideo", mapOf(
                "url" to car.carVideo,
                "image" to car.carImg?.list?.firstOrNull()?.imgUrl,
            )
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(imageHeight)
    ) {
        // With no car images a default picture fills the whole area; otherwise a 192dp background
        // strip sits at the top, leaving the lower 48dp for the overlapping cover.
        if (car.carImg?.list.isNullOrEmpty()) {
            AsyncImage(
                model = ShopDefaultCarImageUrl,
                contentDescription = "车辆图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.bg_item_top),
                contentDescription = "车辆图片背景",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(192.dp)
                    .align(Alignment.TopCenter),
                contentScale = ContentScale.Crop
            )
        }

        // The frame is drawn before the cover so that the cover thumbnail paints on top of it;
        // swapping the two hides the cover.
        Image(
            painter = painterResource(R.drawable.pic_places),
            contentDescription = null,
            modifier = Modifier
                .width(90.dp)
                .align(Alignment.BottomStart)
                .padding(start = 12.dp),
        )
        // The cover is inset 20dp from the start and 10dp from the bottom, which is 8dp further in
        // than the frame's 12dp start padding. Fit keeps the whole cover visible within 108 by
        // 81dp.
        AsyncImage(
            imageModel = car.carCoverImg,
            contentDescription = "车辆图片",
            width = 108.dp,
            height = 81.dp,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, bottom = 10.dp),
            contentScale = ContentScale.Fit
        )

        // The play button appears only when carVideo has non-blank text, so an empty or whitespace
        // URL never reaches the "carVideo" action.
        if (hasVideo(car)) {
            // Padding comes before the size and clickable modifiers, so the tap target is only the
            // 92 by 24dp button and not its 16dp and 28dp margins.
            Image(
                painter = painterResource(R.drawable.car_play_video),
                contentDescription = "播放视频",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 28.dp)
                    .width(92.dp)
                    .height(24.dp)
                    .clickable(onClick = playVideo),
            )
        }
    }
}

/**
 * Renders the text block below the header. A lines value of zero or less hides the remarks
 * completely, and a positive value caps them at that many lines.
 */
@Composable
private fun CarContent(
    car: ShopCar,
    lines: Int,
    onAction: (String, Map<String, Any?>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background is applied before the padding, so the 20dp and 15dp insets are painted white
    // as well.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 20.dp, vertical = 15.dp)
    ) {
        CarTitle(car = car)
        CarInfoLine(car = car)


        // 有新检报告
        if (car.detectionReportId == 161) {
            // Tapping sends "detectionReport" with an empty map, so the receiver gets no car data
            // from this call. The grey rounded box starts below the 18dp top gap. Because
            // clickable follows the inner padding, the click area is only the part inside the 10dp
            // and 5dp insets.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp)
                    .background(Color(0xFFF5F6FA), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 5.dp)
                    .clickable { onAction("detectionReport", emptyMap()) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("新检报告", color = Color(0xFF727272), fontSize = 12.sp)
                // The weighted spacer takes all the free width, which pushes the icon, the label
                // and the arrow to the right end.
                Spacer(Modifier.weight(1f))
                Image(
                    painter = painterResource(R.drawable.report_common),
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .width(23.dp)
                        .height(14.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("检测详情", color = Color(0xFF727272), fontSize = 12.sp)

                Image(
                    painter = painterResource(R.drawable.mall_rigth),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(14.dp)
                        .height(16.dp),
                )
            }
            // Column's content lambda is inline, so this return leaves CarContent itself. When
            // detectionReportId equals 161, the remarks are never shown, whatever lines is.
            return
        }
        // Remarks are shown only for a positive line count, and longer text is cut with an
        // ellipsis after that many lines.
        if (lines > 0) {
            // For example, the remarks 车况好 render as 「 车况好 」, with a space inside each bracket.
            Text(
                text = "「 ${car.carRemarks} 」",
                color = Color.Black,
                fontSize = 15.sp,
                maxLines = lines,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/**
 * Builds the title either from carLevel alone or from two weighted texts assembled from the name,
 * engine, gearbox, year, origin and drive type.
 */
@Composable
private fun CarTitle(car: ShopCar) {
    // A non-empty carLevel replaces the whole composed title.
    if (car.carLevel.isNotEmpty()) {
        // The text wraps to at most two lines at a 23sp line height and is then cut with an
        // ellipsis.
        Text(
            text = car.carLevel,
            color = Color.Black,
            fontSize = 16.sp,
            maxLines = 2,
            fontWeight = FontWeight.W600,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 23.sp,
        )
    } else {
        // carGrade is used only when carBareName is empty; trim then drops spaces left by empty
        // parts, e.g. "" + "2.0T" + "自动" gives "2.0T 自动".
        val brandModel = car.carBareName.ifEmpty { car.carGrade }
        val primary = "$brandModel ${car.outputVolume} ${car.carGearbox}".trim()
        val originName = if (car.originName.isBlank()) "" else "  ${car.originName}"
        val driveType = if (car.driveType.isBlank()) "" else "  ${car.driveType}"
        // year "2021", origin "国产" and drive "四驱" give "2021款   国产   四驱"; blank parts add no text
        // but the middle space always stays.
        val year = if (car.year.isBlank()) "" else "${car.year}款 "
        Row {
            // The two title parts share the row width in a 1 : 0.7 ratio.
            TitleText(primary, modifier = Modifier.weight(1f))
            TitleText("${year}$originName $driveType", modifier = Modifier.weight(0.7f))
        }
    }
}

/**
 * Lays out the truck specs in one horizontally scrolling row, with a VerticalLine between each
 * pair of values. The scroll state is remembered, so the offset survives recomposition.
 */
@Composable
private fun TruckCarInfoLine(car: ShopCar) {
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .horizontalScroll(rememberScrollState())
    ) {
        InfoText(car.carLocation)
        VerticalLine()
        InfoText("轴数：${car.axlesNumber}轴", isDeal = false)
        VerticalLine()
        InfoText("拖挂：${car.trailerType}", isDeal = false)
        VerticalLine()
        // substring(0, 7) keeps the first seven characters, so "2019-03-15" becomes "2019-03". A
        // date shorter than seven characters throws StringIndexOutOfBoundsException.
        InfoText(car.firstLicenceDate.substring(0, 7), isDeal = false)
        VerticalLine()
        InfoText("返厂里程：${car.vehicleMileage}公里", isDeal = false)
        VerticalLine()
        InfoText(car.carMotor, isDeal = false)
        VerticalLine()
        InfoText(car.carGearbox, isDeal = false)
        VerticalLine()
        InfoText(car.truckSeating, isDeal = false)
        VerticalLine()
        InfoText(car.truckActuator, isDeal = false)
    }
}

/**
 * Uses the same scrolling row as the truck line, with a fixed warranty entry, the licence status,
 * the model level and the transfer count.
 */
@Composable
private fun MotorCarInfoLine(car: ShopCar) {
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .horizontalScroll(rememberScrollState())
    ) {
        InfoText(car.carLocation)
        VerticalLine()
        InfoText("厂商质保：免费质保", isDeal = false)
        VerticalLine()
        InfoText("牌证：${car.licenseStatusName}", isDeal = false)
        VerticalLine()
        InfoText("车型：${car.carHighLevelName}", isDeal = false)
        VerticalLine()
        InfoText("过户${car.transferTimes}次", isDeal = false)
        VerticalLine()
        // Applies the same seven-character cut as the truck row, so firstLicenceDate must be at
        // least seven characters long here too.
        InfoText(car.firstLicenceDate.substring(0, 7), isDeal = false)
        VerticalLine()
        InfoText(car.vehicleMileage + "公里", isDeal = false)
    }
}

/**
 * Shows one line of 14sp black text, capped at 110dp wide, or 200dp when isDeal is true.
 * basicMarquee scrolls text that is wider than the cap instead of cutting it. Every call shown
 * leaves isDeal false, so every cap here is 110dp.
 */
@Composable
private fun InfoText(
    text: String,
    modifier: Modifier = Modifier,
    isDeal: Boolean = false
) {
    Text(
        text = text,
        color = Color(0xFF000000),
        fontSize = 14.sp,
        lineHeight = 20.sp,
        modifier = Modifier
            .widthIn(max = if (isDeal) 200.dp else 110.dp)
            .basicMarquee(),
        maxLines = 1,
    )
}

/**
 * Draws a 1dp by 16dp grey divider. With the default padding of 10f it takes 21dp of row width,
 * and the Float is used as dp exactly as given.
 */
@Composable
private fun VerticalLine(paddingHorizontal: Float = 10f) {
    Box(
        modifier = Modifier
            .padding(horizontal = paddingHorizontal.dp)
            .width(1.dp)
            .height(16.dp)
            .background(Color(0xFFD8D8D8))
    )
}


/**
 * Shows one price headline chosen by type. "bidding" shows price(car, 5) followed by 万.
 * "hallPrice" shows either the custom text or the labelled hall price with its unit. Any other
 * type draws nothing.
 */
@Composable
private fun CarPriceLine(
    car: ShopCar,
    type: String,
    lines: Int
) {
    // 竞价
    if ("bidding" == type) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "竞价：${price(car, 5)}",
                color = Color.Black,
                fontFamily = ShopDakuBoldFontFamily,
                fontSize = 24.sp,
                lineHeight = 20.sp,
                maxLines = lines,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "万",
                color = Color(0xFF000000),
                fontFamily = ShopDakuBoldFontFamily,
                fontSize = 12.sp,
                lineHeight = 20.sp,
            )
        }
        return
    }
    // 场内
    if ("hallPrice" == type) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With the custom display type the text from "floorPrice" is shown as is, without a
            // label or unit.
            if (car.hallPriceType == FuzzyPriceType.customDisplay.rawValue) {
                Text(
                    text = car.hallPricePreStr,
                    color = Color.Black,
                    fontFamily = ShopDakuBoldFontFamily,
                    fontSize = 24.sp,
                    lineHeight = 20.sp,
                    maxLines = lines,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // The label and the number share one Text, so maxLines and the ellipsis act on
                // both together, while the unit Text beside it has no line cap.
                Text(
                    text = "场内挂牌：${price(car, FuzzyPriceType.ceDisplay.rawValue)}",
                    color = Color.Black,
                    fontFamily = ShopDakuBoldFontFamily,
                    fontSize = 24.sp,
                    lineHeight = 20.sp,
                    maxLines = lines,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = priceUnit(car, FuzzyPriceType.ceDisplay.rawValue),
                    color = Color.Black,
                    fontFamily = ShopDakuBoldFontFamily,
                    fontSize = 24.sp,
                    lineHeight = 20.sp,
                )
            }
        }
        return
    }
}

/**
 * Draws the price row. On the left are the green price, its unit and a badge image. On the right,
 * unless carTypeDicName is 私家播货, a column shows the hall price, the bidding price and a condition
 * note.
 */
@Composable
private fun PriceContent(
    car: ShopCar,
    imageWidth: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        // 仓库货源
        if (car.carTypeDicName != "私家播货") {
            Text(
                text = "D2价",
                color = Color(0xFF169954),
                fontFamily = ShopDakuBoldFontFamily,
                fontSize = 18.sp,
                lineHeight = 30.sp,
            )
            Text(
                text = "：",
                color = Color(0xFF169954),
                fontFamily = ShopDakuBoldFontFamily,
                fontSize = 18.sp,
                lineHeight = 30.sp,
            )
        }
        // price and priceUnit both receive car.priceType, so the number and its unit always follow
        // the same price type.
        Text(
            text = price(car, car.priceType),
            color = Color(0xFF169954),
            fontFamily = ShopDakuBoldFontFamily,
            fontSize = 30.sp,
            lineHeight = 30.sp,
            maxLines = imageWidth,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = priceUnit(car, car.priceType),
            color = Color(0xFF169954),
            fontFamily = ShopDakuBoldFontFamily,
            fontSize = 18.sp,
            lineHeight = 30.sp,
            modifier = Modifier.padding(end = 10.dp),
        )
        // The badge is a fixed 85dp wide, and its height comes from pxToDp(imageWidth), so it
        // follows the value the caller passes in.
        AsyncImage(
            model = priceImg(car),
            contentDescription = null,
            modifier = Modifier
                .width(85.dp)
                .height(pxToDp(imageWidth)),
            contentScale = ContentScale.Crop,
        )
        // The weighted spacer pushes the right-hand column, or the gap, to the end of the row.
        Spacer(Modifier.weight(1f))
        // 仓库货源
        if (car.carTypeDicName != "私家播货") {
            // The fixed 84dp width together with End alignment lines up all three rows on the same
            // right edge.
            Column(
                horizontalAlignment = Alignment.End,
                modifier = Modifier.width(84.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("场内挂牌：", color = Color(0xFF000000), fontSize = 12.sp)
                    Text(priceHall(car), color = Color(0xFF000000), fontSize = 12.sp, lineHeight = 20.sp)
                    Text(priceHallUnit(car), color = Color(0xFF000000), fontSize = 12.sp, lineHeight = 20.sp)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("竞价：", color = Color(0xFF000000), fontSize = 12.sp, lineHeight = 20.sp)
                    Text(priceAD(car), color = Color(0xFF000000), fontSize = 12.sp, lineHeight = 20.sp)
                    Text("万", color = Color(0xFF000000), fontSize = 12.sp, lineHeight = 20.sp)
                }
                Row(
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // isNew is compared with true, so a null value counts as not new and shows the
                    // report note instead.
                    Text(if (car.isNew == true) "全新准新车" else "车况报告详见商详", color = Color(0xFF6F6F6F), fontSize = 12.sp, lineHeight = 20.sp)
                }
            }
        } else {
            // For 私家播货 cars, a 72dp gap takes the place of the 84dp column and sits after the
            // weighted spacer.
            Spacer(Modifier.width(72.dp))
        }
    }
}
