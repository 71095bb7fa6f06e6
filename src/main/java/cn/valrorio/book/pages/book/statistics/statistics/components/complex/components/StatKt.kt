/*
 * Builds the co-owner block of the statistics screen: ComplexHecheList draws a dashed divider and
 * a bold header, then hands each item to ComplexHecheSection. Each section is a name row with an
 * optional round portrait, followed by label/value rows drawn by ComplexAuditValueRow. Colours
 * come in from the caller, and every font size goes through getDisplayService().getFontSize, so
 * text follows the display service's scaling.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

// Renders the temporary co-owners found in the statistics period, one section per person.
@Composable
internal fun ComplexHecheList(
    list: List<StatStatisticsHecheItem>,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color
) {
    // An empty list draws nothing at all, not even the divider or the header.
    if (list.isEmpty()) return

    ComplexDashedHorizontalLine(
        dashedColor,
        Modifier.padding(top = 9.dp, bottom = 9.dp)
    )

    Text(
        text = "统计日期内包含以下临时合车人",
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, bottom = 4.dp),
        color = blackColor,
        fontSize = getDisplayService().getFontSize(10f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Start
    )

    list.forEach { section ->
        ComplexHecheSection(section, redColor, greenColor, blackColor, grayColor)
    }
}

@Composable
private fun ComplexHecheSection(
    section: StatStatisticsHecheItem,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A portrait that is blank after trimming gets no image. The name then takes the 10dp
        // start padding itself, so it lines up where the image would have started.
        if (section.portrait.trim().isNotEmpty()) {
            AsyncImage(
                model = section.portrait,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp, end = 6.dp)
                    .size(18.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
        // The suffix is added only when userId is zero or negative. The name is limited to one
        // line in a 145dp box and is cut off with an ellipsis.
        Text(
            text = section.nickname + if (section.userId > 0) "" else "(账本外成员)",
            modifier = Modifier
                .width(145.dp)
                .padding(start = if (section.portrait.trim().isEmpty()) 10.dp else 0.dp),
            color = blackColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    // These rows sit outside the Row, so they stack in the caller's layout below the name row.
    ComplexAuditValueRow("临时合车数量", section.count, grayColor)
    ComplexAuditValueRow("平均库龄", section.stockPerDay, grayColor)
    ComplexAuditValueRow("TA投入总金额", section.allMoney, grayColor)
    // Colour is chosen by whether the text contains "-" anywhere: "-12.50" shows green, while
    // "12.50" shows gray here and red in the profit row below.
    if (section.showAllProfit) {
        ComplexAuditValueRow(
            section.allProfitName,
            section.allProfit,
            if (section.allProfit.contains("-")) greenColor else grayColor
        )
    }
    if (section.showProfit) {
        ComplexAuditValueRow(
            section.profitName,
            section.profit,
            if (section.profit.contains("-")) greenColor else redColor
        )
    }
}
