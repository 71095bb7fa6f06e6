/*
 * Draws one car row of a shop list and sends its taps out. A tap on the whole row calls onClick
 * with the car, the share text calls onShareClick, and the platform line calls onManagerClick. The
 * row collects its press state from its own interaction source. Together with the caller's
 * navigationPressed, that state switches the background colour, since the default press indication
 * is turned off.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar

/**
 * One car row of a shop list: photo, title, licence date and mileage, price, and for stock and
 * sold rows the share button and the live-platform line.
 */
@Composable
fun ShopItem(
    car: ShopCar,
    status: String = "库存",
    fuzzyPriceType: Int = 0,
    isMultiple: Boolean = false,
    isManage: Boolean = false,
    isBids: Boolean = false,
    showCheckbox: Boolean = false,
    livingStatus: List<Boolean> = emptyList(),
    showSyncStatus: Boolean = false,
    showDouyin: Boolean = false,
    showKuaishou: Boolean = false,
    showWx: Boolean = false,
    paddingTop: Dp = 0.dp,
    showShare: Boolean = false,
    showLive: Boolean = false,
    navigationPressed: Boolean = false,
    onManagerClick: () -> Unit = {},
    onClick: (ShopCar) -> Unit = {},
    onShareClick: (ShopCar) -> Unit = {},
) {
    // The interaction source is remembered so the same source feeds both clickable and the pressed
    // state across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // The background shows the pressed colour while either the row is held or the caller passes
    // navigationPressed. With indication set to null, this colour is the only press feedback the
    // row gives. paddingTop is added to the usual 15 dp top padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isPressed || navigationPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null) { onClick(car) }
            .padding(start = 15.dp, top = 15.dp + paddingTop, end = 15.dp, bottom = 15.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // carImg may be an ImageList, whose first image is used, or a plain string; any other
            // value gives ImageThumb an empty source.
            val image = when (val raw = car.carImg) {
                is ImageList -> raw.first
                is String -> raw
                else -> ""
            }
            // The thumbnail has a fixed 120 by 90 dp size with 4 dp corners, so the text column
            // gets the rest of the width through its weight.
            ImageThumb(src = image, imageWidth = 120.dp, imageHeight = 90.dp, imageBorderRadius = 4.dp)
            Column(Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(car.carSystem, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, and mileage only gets its 万公里 suffix
                // when it is not blank. Example: a blank licence date with mileage 3.2 gives just
                // 3.2万公里, with no separator.
                Text(
                    listOf(car.firstLicenceDate, car.vehicleMileage.let { if (it.isBlank()) it else "${it}万公里" })
                        .filter { it.isNotBlank() }.joinToString(" | "),
                    fontSize = 12.sp, color = colorResource(R.color.color_A9A9A9),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The price is the first non-blank value among shopPrice,
                    // externalBiddingPrice, hallShopPrice and hallPrice. Example: shopPrice blank
                    // and externalBiddingPrice 12.5 give 12.5万.
                    val price = car.shopPrice.ifBlank { car.externalBiddingPrice.ifBlank { car.hallShopPrice.ifBlank { car.hallPrice } } }
                    // fuzzyPriceType 3 shows 面议 even when a price exists, and so does a row where
                    // all four prices are blank.
                    Text(
                        if (fuzzyPriceType == 3 || price.isBlank()) "面议" else "${price}万",
                        fontSize = 15.sp, color = colorResource(R.color.color_333333),
                    )
                    // The spacer pushes the share text to the right end of the price line.
                    Spacer(Modifier.weight(1f))
                    // The share text has its own clickable, so tapping it calls onShareClick
                    // instead of the row's onClick.
                    if (showShare) {
                        Text("分享", fontSize = 13.sp, modifier = Modifier.clickable { onShareClick(car) })
                    }
                }
            }
        }
        // The live line lists the platforms the shop may show, and why the car cannot go live.
        if (showLive && (showDouyin || showKuaishou || showWx)) {
            // The whole platform line is one tap target that calls onManagerClick, not a separate
            // target per platform.
            Row(Modifier.padding(top = 8.dp).clickable { onManagerClick() }, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each platform is listed only when its show flag is set, and its label gains 直播中
                // when the car's live flag for that platform is true.
                if (showDouyin) Text(if (car.dyLive) "抖音直播中" else "抖音", fontSize = 12.sp, color = colorResource(R.color.color_A9A9A9))
                if (showKuaishou) Text(if (car.ksLive) "快手直播中" else "快手", fontSize = 12.sp, color = colorResource(R.color.color_A9A9A9))
                if (showWx) Text(if (car.wxLive) "视频号直播中" else "视频号", fontSize = 12.sp, color = colorResource(R.color.color_A9A9A9))
            }
            // getOrElse makes an empty livingStatus count as false, so the reason shows only when
            // the first status is true, canLive is false and the reason is not blank.
            if (livingStatus.getOrElse(0) { false } && !car.canLive && car.liveReason.isNotBlank()) {
                Text(car.liveReason, fontSize = 12.sp, color = Color.Gray)
            }
        }
    }
}
