/*
 * Renders a tappable card of approval statistics. Statistics asks statisticsItems for value and
 * label pairs, chosen by the type string and the manager flag. It then lays each pair out through
 * StatisticsColumn over a stretched background image. Values first pass through statText, so NaN,
 * null and blank values show as "0". The columns share the card width equally, so the number of
 * items decides how wide each one is.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.statistics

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
fun Statistics(
    type: String = "waiting",
    data: StatisticsData = StatisticsData(),
    isManager: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    val items = statisticsItems(type, data, isManager)
    // Modifier order matters here: clickable comes after padding, so the 10dp/5dp outer margin is
    // not part of the tap target, while the white background does cover it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip rounds the corners of the image drawn inside. Box draws its children in order,
        // so the image lies beneath the row of columns.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(59.dp)
                .clip(RoundedCornerShape(7.5.dp)),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.appr_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(59.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each column gets weight 1f. With three items each takes a third of the width,
                // and with one item it fills the whole row.
                for (item in items) {
                    StatisticsColumn(
                        value = statText(item.value),
                        label = item.label,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

private fun statisticsItems(type: String, data: StatisticsData, isManager: Boolean): List<StatisticsItem> {
    // Any type not listed here, including the default "waiting", falls to the bill branch in else.
    return when (type) {
        "churu-waiting" -> {
            // The vehicle list is mutable so that the per-user count can be appended only for
            // managers: a manager sees two columns, others see one.
            val list = mutableListOf(StatisticsItem(data.count, "待审批车辆总数"))
            if (isManager) {
                list.add(StatisticsItem(data.myCount, "待我审批车辆数"))
            }
            list
        }

        "agree" -> listOf(
            StatisticsItem(data.amount, "已同意金额(元)"),
            StatisticsItem(data.count, "已同意账单数")
        )

        "refuse" -> listOf(
            StatisticsItem(data.amount, "已拒绝金额(元)"),
            StatisticsItem(data.count, "已拒绝账单数")
        )

        "churu-agree" -> listOf(StatisticsItem(data.count, "已同意车辆数"))
        "churu-refuse" -> listOf(StatisticsItem(data.count, "已拒绝车辆数"))
        else -> {
            // For a manager the order is total, mine, then amount (three columns); otherwise it is
            // total, then amount (two columns).
            val list = mutableListOf(StatisticsItem(data.count, "待审批账单总数"))
            if (isManager) {
                list.add(StatisticsItem(data.myCount, "待我审批账单数"))
            }
            list.add(StatisticsItem(data.amount, "待审批金额(元)"))
            list
        }
    }
}

@Composable
private fun StatisticsColumn(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Font sizes and line heights pass through getFontSize before becoming sp. The value text
        // is bold and kept to one line with an ellipsis, so long numbers never wrap.
        Text(
            text = value,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = getDisplayService().getFontSize(19f).sp
        )
        Text(
            text = label,
            color = colorResource(R.color.color_save_text),
            fontSize = getDisplayService().getFontSize(10f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = getDisplayService().getFontSize(12f).sp
        )
    }
}

// Formats a statistic value for display, falling back to "0" for NaN, null or blank values.
private fun statText(value: Any?): String {
    return when (value) {
        is Number -> if (value.toDouble().isNaN()) "0" else value.toString()
        is String -> value.trim().ifEmpty { "0" }
        null -> "0"
        else -> value.toString().ifEmpty { "0" }
    }
}
