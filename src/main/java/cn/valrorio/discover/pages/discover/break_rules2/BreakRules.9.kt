package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import cn.valrorio.discover.services.BreakRulesViolation

/**
 * Shared by summary values and card headings so both use one red.
 */
private val BreakRulesRed = Color(0xFFC40000)

@Composable
private fun BreakRulesSummaryItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so any size or weight it sets covers the clipped
    // white box, and the vertical padding stays inside.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
        Text(
            text = value,
            modifier = Modifier.padding(top = 6.dp),
            color = BreakRulesRed,
            fontSize = getDisplayService().getFontSize(18f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun BreakRulesViolationCard(index: Int, violation: BreakRulesViolation) {
    // The top padding comes before clip and background, so it spaces cards apart outside the white
    // rounded area; the later 15.dp padding sits inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // index is zero-based, so the first card reads "第1条".
        Text(
            text = "第${index + 1}条",
            color = BreakRulesRed,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
        )
        BreakRulesResultRow(label = "违章时间", value = violation.time)
        // Blank parts are dropped before joining so a missing province or city leaves no stray
        // space; if both are blank the row shows an empty value.
        BreakRulesResultRow(
            label = "违章城市",
            value = listOf(violation.province, violation.city)
                .filter { it.isNotBlank() }
                .joinToString(" "),
        )
        BreakRulesResultRow(label = "违章地点", value = violation.address)
        BreakRulesResultRow(label = "违章内容", value = violation.content)
        BreakRulesResultRow(label = "处罚金额", value = "${violation.price}元")
        BreakRulesResultRow(label = "违章扣分", value = "${violation.score}分")
        BreakRulesResultRow(label = "违章编号", value = violation.number)
        BreakRulesResultRow(label = "违章代码", value = violation.legalNumber)
    }
}
