/*
 * Renders a fixed-height stock statistics card: a cropped background image, a top row with the
 * total cost and car counts, and a bottom row of optional cost figures next to the average age.
 * Every figure is read from StockStatisticsData through small helpers that trim blank strings to
 * "0". Those same helpers decide which blocks appear, so the visible layout changes with the data.
 * When loading is true, a translucent overlay with a spinner covers the whole card.
 */
package cn.valrorio.book.pages.book.assess.assess.components.statistics_stock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.StockStatisticsData
import cn.valrorio.common.services.getDisplayService

/**
 * The two 48dp rows sit inside a 104dp box and are spread with SpaceBetween, so any spare height
 * goes between the rows rather than above or below them.
 */
@Composable
fun AssessStatisticsStockCard(
    data: StockStatisticsData = StockStatisticsData(),
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp)
            .height(104.dp)
    ) {
        // The image is clipped to the same 8dp corners as the loading overlay, so both share one
        // rounded outline.
        Image(
            painter = painterResource(R.drawable.home_bar),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 18.dp, end = 18.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the total cost take whatever width the car-count blocks on the
                // right leave free.
                StatisticsTextBlock(
                    value = allCostText(data),
                    label = "总成本(元)",
                    modifier = Modifier.weight(1f),
                    valueSize = 17f
                )
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    StatisticsTextBlock(
                        value = stockCarsText(data),
                        label = "总评估",
                        horizontalAlignment = Alignment.End
                    )
                    // The "我评估" block only appears when myCars is positive; zero or a negative
                    // count shows just the total.
                    if (myStockCars(data) > 0) {
                        StatisticsTextBlock(
                            value = "${myStockCars(data)}辆",
                            label = "我评估",
                            modifier = Modifier.padding(start = 15.dp),
                            horizontalAlignment = Alignment.End
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // All optional cost blocks live in this weighted row, and each has a maximum
                // width, so the average-age block on the right keeps its own width.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The check compares text, not numbers: a blank value becomes "0" and is
                    // hidden, but a value such as "0.00" still shows.
                    if (noHecheCostText(data) != "0") {
                        StatisticsTextBlock(
                            value = noHecheCostText(data),
                            label = "不计临时合车人总成本(元)",
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .widthIn(max = 126.dp)
                        )
                    }
                    // With surplus "1200" and noHecheCost "5000", the average is hidden; if either
                    // one is zero or blank, the average is shown.
                    if (!shouldHidePerCost(data)) {
                        StatisticsTextBlock(
                            value = perCostText(data),
                            label = "平均成本(元/辆)",
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .widthIn(max = 108.dp),
                            valueTopPadding = if (noHecheCostText(data) != "0") 6.dp else 0.dp
                        )
                    }
                    // Unlike the check above, this test parses the value as a number, so "0.00"
                    // and text that is not a number both hide the unpaid block.
                    if (surplusCostNumber(data) != 0f) {
                        StatisticsTextBlock(
                            value = surplusCostText(data),
                            label = "剩余未付(元)",
                            modifier = Modifier.widthIn(max = 96.dp)
                        )
                    }
                }
                StatisticsTextBlock(
                    value = perDayText(data),
                    label = "平均库龄",
                    modifier = Modifier.padding(start = 8.dp),
                    horizontalAlignment = Alignment.End
                )
            }
        }
        // The overlay is placed after the content in the Box, so it draws on top of everything and
        // covers the whole card.
        if (loading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x33000000)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/**
 * Passes all its arguments straight to AssessStatisticsStockCard, so both entry points draw the
 * same card.
 */
@Composable
fun StatisticsStock(
    data: StockStatisticsData = StockStatisticsData(),
    loading: Boolean = false,
    modifier: Modifier = Modifier
) = AssessStatisticsStockCard(data = data, loading = loading, modifier = modifier)

/**
 * Draws a bold value above a smaller label. Both texts are limited to one line and cut with an
 * ellipsis, so a long number never makes the card taller.
 */
@Composable
private fun StatisticsTextBlock(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    valueSize: Float = 14f,
    valueTopPadding: Dp = 0.dp,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = horizontalAlignment
    ) {
        Text(
            text = value,
            modifier = Modifier.padding(top = valueTopPadding),
            color = Color.White,
            fontSize = getDisplayService().getFontSize(valueSize).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(valueSize).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = getDisplayService().getFontSize(10f).sp,
            lineHeight = getDisplayService().getFontSize(10f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

private fun allCostText(data: StockStatisticsData): String {
    return toDisplayText(data.allMoney)
}

private fun perCostText(data: StockStatisticsData): String {
    return toDisplayText(data.perCost)
}

private fun surplusCostText(data: StockStatisticsData): String {
    return toDisplayText(data.surplusCost)
}

private fun noHecheCostText(data: StockStatisticsData): String {
    return toDisplayText(data.noHecheCost)
}

private fun stockCarsText(data: StockStatisticsData): String {
    // The car count is an Int and is shown as it is, so zero shows as "0辆".
    return "${data.cars}辆"
}

private fun myStockCars(data: StockStatisticsData): Int {
    return data.myCars
}

private fun perDayText(data: StockStatisticsData): String {
    // Blank input shows as "0天" because of toDisplayText; for example, " 12 " becomes "12天".
    return toDisplayText(data.per) + "天"
}

private fun surplusCostNumber(data: StockStatisticsData): Float {
    // Spaces are removed before parsing; "  350.5 " gives 350.5f, while "" or "n/a" gives 0f.
    return data.surplusCost.trim().toFloatOrNull() ?: 0f
}

// The average cost is hidden when both the unpaid amount and the cost without temporary partners are shown.
private fun shouldHidePerCost(data: StockStatisticsData): Boolean {
    // The no-partner part uses the text form, so "0.00" counts as shown here and hides the average
    // when there is also an unpaid amount.
    return surplusCostNumber(data) != 0f && noHecheCostText(data) != "0"
}

/**
 * Every text figure on the card goes through here, so an empty or whitespace-only value shows as
 * "0", and the visibility checks above compare against that exact string.
 */
private fun toDisplayText(value: String): String {
    val v = value.trim()
    return if (v.isEmpty()) "0" else v
}
