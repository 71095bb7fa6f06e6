/*
 * Shows a row of four equal-width cards with assessment figures (service cost and three price
 * strings), formatted for display and pulled from the current bill by default. AssessStatistics
 * builds the items, AssessStatisticsCard draws each one, and a tap reports that card's
 * statisticsType through onStatistics. Money text goes through formatMoneyDisplay, which parses
 * with toAmountNumber and keeps non-numeric text as the user typed it instead of turning it into
 * zero.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.FormatUtil
import kotlin.math.abs

/**
 * Matches only zero amounts with an optional leading minus and optional all-zero decimals, such as
 * "0", "-00" or "0.000". It does not match "0." or ".0".
 */
private val zeroLikeAmountRegex = Regex("^-?0+(\\.0+)?$")

/**
 * Shared by both texts in every card. Turning off Android's font padding lets the 11sp and 15sp
 * lines fit inside the 18dp and 26dp boxes.
 */
private val assessStatisticsCompactTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Each default that is not supplied calls billService.getBill() on its own, so callers can
 * override any single value and keep the rest from the bill.
 */
@Composable
fun AssessStatistics(
    billService: BillService = BillService.getInstance(),
    servCosts: Int = billService.getBill().servCosts,
    assessPrice: String? = billService.getBill().assessPrice,
    estPrice: String? = billService.getBill().estPrice,
    ownerPrice: String? = billService.getBill().ownerPrice,
    onStatistics: (Int) -> Unit = {},
) {
    // Rebuilt on every recomposition, so the formatted values always follow the current arguments.
    // The last constructor argument is the number sent to onStatistics when that card is tapped.
    val assessItems = listOf(
        AssessStatisticsItem("预估整备费", formatMoneyDisplay(servCosts.toString()), "", R.color.color_279F45, 0x03),
        AssessStatisticsItem("评估收车价", formatMoneyDisplay(assessPrice), "万", R.color.color_279F45, 0x03),
        AssessStatisticsItem("预估销售价", formatMoneyDisplay(estPrice), "万", R.color.color_C40000, 0x02),
        AssessStatisticsItem("车主心理价", formatMoneyDisplay(ownerPrice), "万", R.color.color_C40000, 0x04),
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp),
    ) {
        // The row is 48dp tall with top alignment and each card is 44dp, which leaves 4dp of white
        // below the cards.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 5.dp, end = 5.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // weight(1f) gives every card the same share of the width, less the 4dp gaps.
            assessItems.forEach { item ->
                AssessStatisticsCard(
                    item = item,
                    onClick = { onStatistics(item.statisticsType) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun AssessStatisticsCard(
    item: AssessStatisticsItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 18dp title box plus the 26dp value box fill the 44dp exactly, and the whole column is
    // one tap target.
    Column(
        modifier = modifier
            .height(44.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.title,
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = assessStatisticsCompactTextStyle,
            )
        }

        // The border is drawn with the same bottom-rounded shape as the clip, so its outline
        // follows the corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .clip(RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .border(
                    width = 0.5.dp,
                    color = colorResource(R.color.color_F0F0F0),
                    shape = RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // When no suffix is given, the value is shown with nothing appended.
            Text(
                text = item.value + item.suffix,
                color = colorResource(item.valueColorRes),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = assessStatisticsCompactTextStyle,
            )
        }
    }
}

/**
 * Returns 0.0 for null, blank, "--", text that does not parse, and infinite or NaN results. For
 * example, "12,500" fails the first parse, loses its comma and returns 12500.0.
 */
private fun toAmountNumber(value: String?): Double {
    if (value == null) return 0.0

    val amount = value.trim().toDoubleOrNull()
    // The direct parse accepts "Infinity" and "NaN", so the isFinite check sends them on to the
    // fallback, which also returns 0.0 for them.
    if (amount != null && abs(amount).isFinite()) {
        return amount
    }

    val normalized = value.replace(",", "").trim()
    if (normalized.isBlank() || normalized == "--") return 0.0

    val parsed = normalized.toDoubleOrNull()
    return if (parsed != null && abs(parsed).isFinite()) parsed else 0.0
}

// Non-numeric text that is not a zero amount is shown as entered; everything else is formatted.
private fun formatMoneyDisplay(value: String?): String {
    val raw = value?.trim().orEmpty()
    val amount = toAmountNumber(value)
    val normalized = raw.replace(",", "")
    val zeroLike = zeroLikeAmountRegex.matches(normalized)
    // A value of "TBD" parses to 0.0 and is not zero-like, so it is shown raw. "0.00" is zero-like
    // and is formatted. Null, empty and "--" are also formatted, as the amount 0.0.
    val shouldUseRaw = amount == 0.0 && raw.isNotEmpty() && raw != "--" && !zeroLike

    return if (shouldUseRaw) {
        raw
    } else {
        FormatUtil.formatStatAmount(amount, 2)
    }
}
