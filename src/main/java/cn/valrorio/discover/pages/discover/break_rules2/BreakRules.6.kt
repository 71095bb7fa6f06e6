package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

private val BreakRulesBannerRed = Color(0xFFD8352A)

@Composable
private fun BreakRulesBanner() {
    // Modifier order matters here. clip comes before background so the red fill gets the rounded
    // corners, and padding comes after background so the 20dp inset stays inside the red area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(118.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(BreakRulesBannerRed)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u5168\u56fd\u8f66\u8f86\u8fdd\u7ae0\u67e5\u8be2",
                color = Color.White,
                fontSize = displayService.getFontSize(22f).sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "\u8986\u76d6\u591a\u5730\u4ea4\u7ba1\u6570\u636e \u00b7 \u67e5\u8be2\u7ed3\u679c\u5b9e\u65f6\u8fd4\u56de",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFFFFD8D3),
                fontSize = displayService.getFontSize(13f).sp,
            )
        }
    }
}

@Composable
private fun BreakRulesSelectorRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BreakRulesFieldLabel(label)
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon("\ueab5", 14f, colorResource(R.color.color_A9A9A9), null, Modifier.padding(start = 8.dp))
    }
    // The divider is emitted after the Row, not inside it, so it is outside the clickable area.
    // Because this function emits two siblings, it relies on the caller's layout to stack them,
    // such as a Column.
    BreakRulesDivider()
}
