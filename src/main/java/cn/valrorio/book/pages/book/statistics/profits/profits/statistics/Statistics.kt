/*
 * Draws a 104dp-tall tappable card that shows two rows of profit figures from a
 * ProfitsStatisticsData over a stretched background image, with a dimming loading overlay when
 * requested. CashbookProfitsStatisticsCard builds the left and right strings from the data fields
 * and passes them to ProfitsStatisticsRow. That row puts a flexible left column, a right-aligned
 * column and a small arrow side by side. Every label goes through ProfitStatisticsText, so all
 * text shares one white, single-line style. No state is held here: data and loading come only from
 * the caller.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits.statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.displayService

@Composable
fun CashbookProfitsStatisticsCard(
    data: ProfitsStatisticsData = ProfitsStatisticsData(),
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
) {
    // The clickable comes after background, so the whole row, white backdrop included, is the tap
    // target. The overlay adds no click handling, so onTap stays active while loading.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(104.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onTap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip rounds the corners of both the background image and the loading overlay. The
        // Row's white background stays square, so it shows behind the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(104.dp)
                .clip(RoundedCornerShape(7.5.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // FillBounds stretches the image to the card's exact size and ignores its aspect
            // ratio.
            Image(
                painter = painterResource(R.drawable.statistisc_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            // SpaceBetween pins the first row to the top and the second to the bottom, inside the
            // 13dp vertical padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 15.dp, top = 13.dp, end = 15.dp, bottom = 13.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The left text joins the count and the average, so cars = 12 and perProfit = 300
                // give "12辆/300元". allProfit is passed as is, so the data must already hold it as
                // a formatted string.
                ProfitsStatisticsRow(
                    leftMain = "${data.cars}辆/${data.perProfit}元",
                    leftSub = "总售/车辆平均利润",
                    rightMain = data.allProfit,
                    rightSub = "车辆总利润(元)",
                    rightArrowOpacity = 1f,
                )
                // Opacity 0 hides this row's arrow but keeps its 12dp size and padding. That keeps
                // the right columns of both rows aligned at the same end position.
                ProfitsStatisticsRow(
                    leftMain = "${data.members}人/${data.memberPerProfit}元",
                    leftSub = "有利润的成员/平均利润",
                    rightMain = data.memberProfit,
                    rightSub = "成员总利润(元)",
                    rightArrowOpacity = 0f,
                )
            }
            // The overlay is declared after the Column, so it draws on top. matchParentSize sizes
            // it to the Box without changing how the Box itself is measured.
            if (loading) {
                ProfitStatisticsLoading(Modifier.matchParentSize())
            }
        }
    }
}

@Composable
private fun ProfitsStatisticsRow(
    leftMain: String,
    leftSub: String,
    rightMain: String,
    rightSub: String,
    rightArrowOpacity: Float = 1f,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the left column whatever width is left after the right group is
        // measured. Long left text is cut with an ellipsis instead of pushing the right side.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            ProfitStatisticsText(leftMain, 14f, bold = true)
            ProfitStatisticsText(
                text = leftSub,
                fontSize = 10f,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            // The 120dp minimum gives both rows' right columns a common starting width. A longer
            // figure can still widen its own column.
            Column(
                modifier = Modifier.widthIn(min = 120.dp),
                horizontalAlignment = Alignment.End,
            ) {
                ProfitStatisticsText(rightMain, 14f, bold = true, textAlign = TextAlign.End)
                ProfitStatisticsText(
                    text = rightSub,
                    fontSize = 10f,
                    modifier = Modifier.padding(top = 1.dp),
                    textAlign = TextAlign.End,
                )
            }
            Image(
                painter = painterResource(R.drawable.arrow5),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 7.5.dp, top = 2.dp)
                    .size(12.dp)
                    .alpha(rightArrowOpacity),
            )
        }
    }
}

/**
 * Each text is limited to one line with an ellipsis. The font size is the value
 * displayService.getFontSize returns for the given number, not the number itself.
 */
@Composable
private fun ProfitStatisticsText(
    text: String,
    fontSize: Float,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    textAlign: TextAlign = TextAlign.Start,
) {
    Text(
        text = text,
        modifier = modifier,
        color = Color.White,
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = if (bold) FontWeight.Bold else null,
        textAlign = textAlign,
        lineHeight = (displayService.getFontSize(fontSize) + 2f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A 30dp GIF is centered on a black layer at 20% alpha, which dims whatever the modifier covers.
 */
@Composable
private fun ProfitStatisticsLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.2f)),
        contentAlignment = Alignment.Center,
    ) {
        GifResourceImage(
            resId = R.drawable.load,
            modifier = Modifier.size(30.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
