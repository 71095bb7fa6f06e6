/*
 * Draws a white, bordered card for rating a car and entering remarks about its condition. The card
 * has a title row, a star rating, a hairline divider and a remarks area. The public CarLevel first
 * normalizes its loosely typed inputs: the star value is clamped to 0..5 and the remarks are cut
 * to a maximum length. It then hands everything to CarLevelContent, which only lays out and
 * forwards taps. The remarks area gets a fixed height that remarksHeight estimates from the text,
 * so the box grows with the remarks instead of measuring them.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Rate
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import kotlin.math.ceil
import kotlin.math.max

@Composable
fun CarLevel(
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
    carStar: Any? = "",
    remarks: String = "",
    onTap: () -> Unit = {},
    onLevel: (Int) -> Unit = {},
    onRemarks: () -> Unit = {},
) {
    // Remarks are truncated here, before the layout sees them, so both the displayed text and the
    // height estimate use the same at most 2000 characters. The default carStar of "" is not
    // numeric and becomes a rating of 0.
    CarLevelContent(
        modifier = modifier,
        disabled = disabled,
        starValue = carStar.toCarLevelStarValue(),
        remarks = remarks.take(CAR_LEVEL_MAX_REMARKS_LENGTH),
        onTap = onTap,
        onLevel = onLevel,
        onRemarks = onRemarks,
    )
}

@Composable
private fun CarLevelContent(
    modifier: Modifier,
    disabled: Boolean,
    starValue: Int,
    remarks: String,
    onTap: () -> Unit,
    onLevel: (Int) -> Unit,
    onRemarks: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp),
            )
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 15.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // The minimum row heights go through the same displayService.getFontSize scaling as
            // the text sizes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .background(colorResource(R.color.color_FFFFFF)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both this title group and the rating area call onTap. The tip icon has its own
                // clickable, so a tap on the icon opens the star explanation instead.
                Row(
                    modifier = Modifier
                        .heightIn(min = displayService.getFontSize(40f).dp)
                        .clickable(onClick = onTap),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "内部评级和车况备注",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                    )

                    Image(
                        painter = painterResource(R.drawable.tip_btn),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .padding(start = 5.dp)
                            .size(13.dp)
                            .clickable(onClick = ::showLevelTip),
                    )
                }

                // weight(1f) gives the rating all remaining width, and Arrangement.End pushes the
                // stars to the right edge. Star picks from Rate go to onLevel, and disabled is
                // passed on to Rate.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onTap),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Rate(
                        value = starValue,
                        iconSize = 22f,
                        spacing = 1f,
                        color = colorResource(R.color.color_C4C4C4),
                        activeColor = colorResource(R.color.color_C40000),
                        disabled = disabled,
                        onChange = { level -> onLevel(level) },
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_F0F0F0)),
                )
            }

            // The height is set explicitly from the estimate rather than wrapping the Text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(remarksHeight(remarks).dp)
                    .clickable(onClick = onRemarks),
                contentAlignment = Alignment.TopStart,
            ) {
                // Blank remarks show a grey, normal-weight placeholder, while real remarks are
                // drawn black and bold.
                Text(
                    text = remarks.ifBlank { "车况综合备注" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    color = colorResource(if (remarks.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = if (remarks.isBlank()) FontWeight.Normal else FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Opens a modal with only a confirm button that explains what each star count means.
 */
private fun showLevelTip() {
    Uni.showModal(
        content = "一星为事故车况；二星为瑕疵车况；三星为正常车况；四星为精品车况；五星为极品车况。",
        showCancel = false,
        confirmText = "确定",
    )
}

// Estimates the remarks box height from the wrapped line count; CJK characters
// count as a full column, everything else as half a column.
private fun remarksHeight(remarks: String): Float {
    // Each newline-separated paragraph counts at least one row, even when empty, so "a\nb" gives 2
    // rows.
    val rows = remarks.split("\n").sumOf { paragraph ->
        val width = paragraph.sumOf { char ->
            if (char.isChinese()) 1.0 else 0.5
        }
        // For example, 60 CJK characters give a width of 60 and ceil(60 / 26) = 3 rows.
        val visualRows = if (width == 0.0) 1 else ceil(width / CAR_LEVEL_REMARKS_LINE_LIMIT.toDouble()).toInt()
        visualRows
    }
    // The result is rows * 26 px plus 5 px gaps plus 50, with a minimum of 100, halved. One row
    // gives 76, which is raised to 100 and returns 50. Three rows give 78 + 10 + 50 = 138, which
    // returns 69.
    return max(rows * 26 + (rows - 1) * 5 + 50, 100) / 2f
}

/**
 * Only the range U+4E00..U+9FA5 counts here, so CJK punctuation and other scripts count as half
 * width.
 */
private fun Char.isChinese(): Boolean = this in '\u4e00'..'\u9fa5'

/**
 * Accepts numbers or numeric strings and truncates toward zero before clamping. For example, "3.7"
 * becomes 3, 7 becomes 5, -2 becomes 0, and anything else, such as "abc" or null, becomes 0.
 */
private fun Any?.toCarLevelStarValue(): Int {
    val value = when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull()
        else -> null
    }
    return value?.toInt()?.coerceIn(0, 5) ?: 0
}

private const val CAR_LEVEL_MAX_REMARKS_LENGTH = 2000

/**
 * This is the number of full-width columns per estimated row, used as the divisor in
 * remarksHeight.
 */
private const val CAR_LEVEL_REMARKS_LINE_LIMIT = 26f
