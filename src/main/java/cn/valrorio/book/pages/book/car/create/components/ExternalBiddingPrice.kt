/*
 * Draws a price entry block: a row with a label, a price type selector and a right-aligned price
 * value, then a thin divider, a fixed note and an optional tip. The composable holds no state of
 * its own. It shows externalBiddingPrice, priceType and isCursor exactly as passed and reports
 * taps through onTap and onType, so the caller must update those values for the screen to change.
 * Three private helpers turn priceType and the price string into the type label, the badge image
 * path and the value text.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

import coil.compose.AsyncImage

// Price value that stands for "negotiable"
private const val EXTERNAL_BIDDING_PRICE_NEGOTIABLE = "-1"

/**
 * The label and the value area both call onTap, and only the type selector calls onType. sync and
 * tip only affect the tip line at the bottom. isWholesale only affects the tip colour.
 */
@Composable
fun ExternalBiddingPrice(
    modifier: Modifier = Modifier,
    sync: Boolean = true,
    isCursor: Boolean = false,
    externalBiddingPrice: String = "",
    tip: String = "",
    isWholesale: Boolean = false,
    priceType: Int = 0,
    onTap: () -> Unit = {},
    onType: () -> Unit = {},
) {
    // The clickable lambdas read these delegates, so a tap always runs the callbacks from the
    // latest recomposition.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnType by rememberUpdatedState(onType)
    // If priceType is 0 or below, this is an empty string and the badge image at the value area is
    // skipped.
    val imageUrl = getExternalBiddingPriceImageUrl(priceType)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .background(color = colorResource(R.color.color_FFFFFF))
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40f).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "线上店铺标价",
                        modifier = Modifier.clickable(onClick = { currentOnTap() }),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                    )
                    // This is a separate click target from the label, so tapping the type name or
                    // its arrow calls onType, not onTap.
                    Row(
                        modifier = Modifier
                            .padding(start = 14.dp)
                            .clickable(onClick = { currentOnType() }),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = getExternalBiddingPriceTypeName(priceType),
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                        Image(
                            painter = painterResource(id = R.drawable.book_down),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp)
                                .size(13.dp),
                        )
                    }
                }
                // weight(1f) gives this row all remaining width and Arrangement.End pushes its
                // content to the right edge, so a tap anywhere in that empty space still calls
                // onTap.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = { currentOnTap() }),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // isNotBlank guards against the empty string returned for priceType 0 or
                    // below. Any positive type, such as 2, loads an image whose path ends in
                    // 2.png.
                    if (imageUrl.isNotBlank()) {
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .width(36.dp)
                                .height(22.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // Colour and weight depend only on isBlank. An empty price shows the grey
                    // placeholder in normal weight, while "-1" and a typed value such as 12.5 show
                    // in bold black.
                    Text(
                        text = getExternalBiddingPriceText(externalBiddingPrice),
                        color = colorResource(
                            if (externalBiddingPrice.isBlank()) R.color.color_A9A9A9 else R.color.color_000000,
                        ),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = if (externalBiddingPrice.isBlank()) FontWeight.Normal else FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // A red bar drawn as text stands in for a caret. It appears only when isCursor
                    // is true and the price is not the negotiable value "-1".
                    if (isCursor && externalBiddingPrice != EXTERNAL_BIDDING_PRICE_NEGOTIABLE) {
                        Text(
                            text = "|",
                            modifier = Modifier.padding(start = 3.dp),
                            color = colorResource(R.color.color_C40000),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                        )
                    }
                    // The unit label follows every value except "-1", including the blank
                    // placeholder, so an empty price still shows the placeholder with the unit
                    // after it.
                    if (externalBiddingPrice != EXTERNAL_BIDDING_PRICE_NEGOTIABLE) {
                        Text(
                            text = "万元",
                            modifier = Modifier.padding(start = 2.dp),
                            color = colorResource(R.color.color_C40000),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Inside the 15dp-padded row, weight(1f) stretches this 0.5dp box across the inner
                // width, giving an inset divider line.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(0.5.dp)
                        .background(color = colorResource(R.color.color_F0F0F0)),
                )
            }
            // offset moves the note up 8dp when drawn without shrinking its measured space, so the
            // 4dp bottom padding still applies below its original position.
            Text(
                text = "未标价的车辆不同步到店铺",
                modifier = Modifier
                    .padding(start = 15.dp, bottom = 4.dp)
                    .offset(y = (-8).dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(11f).sp,
            )
            // The tip shows only when sync is true and tip has visible characters. With sync false
            // it is hidden even if tip is set.
            if (sync && tip.isNotBlank()) {
                Text(
                    text = tip,
                    modifier = Modifier.padding(start = 15.dp, bottom = 6.dp),
                    color = colorResource(
                        if (externalBiddingPrice.isBlank() && isWholesale) {
                            R.color.color_C40000
                        } else {
                            R.color.color_C4C4C4
                        },
                    ),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                )
            }
        }
    }
}

/**
 * Only 1, 2 and 3 have their own labels. Every other value, including 0 and negatives, falls
 * through to the default label.
 */
private fun getExternalBiddingPriceTypeName(priceType: Int): String = when (priceType) {
    1 -> "特价"
    2 -> "一口价"
    3 -> "活动价"
    else -> "默认"
}

/**
 * Values of 0 and below return empty so no image is requested. Any positive number is put into the
 * path unchecked, so a value like 7 still builds a path ending in 7.png.
 */
private fun getExternalBiddingPriceImageUrl(priceType: Int): String {
    if (priceType <= 0) return ""
    return "https://download.vendor.example/app/price/$priceType.png"
}

/**
 * The blank check runs first, so "" and whitespace-only strings give the placeholder. "-1" maps to
 * the negotiable label, and anything else is returned unchanged with no number formatting or
 * validation.
 */
private fun getExternalBiddingPriceText(externalBiddingPrice: String): String {
    if (externalBiddingPrice.isBlank()) return "请输入"
    return if (externalBiddingPrice == EXTERNAL_BIDDING_PRICE_NEGOTIABLE) {
        "面议"
    } else {
        externalBiddingPrice
    }
}
