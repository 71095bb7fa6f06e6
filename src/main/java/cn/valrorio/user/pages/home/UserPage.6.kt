package cn.valrorio.user.pages.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

@Composable
private fun CoinMetric(
    myCoin: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the same source survives recomposition; a new one on each pass would drop any
    // press in progress.
    val interactionSource = remember { MutableInteractionSource() }
    // The whole 90dp column is the tap target. With indication = null, no ripple or highlight is
    // drawn when it is pressed.
    Column(
        modifier = modifier
            .height(90.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.height(43.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The number and its unit share the same 15dp top padding, so both shift down equally
            // inside the 43dp row.
            Text(
                text = myCoin.toString(),
                modifier = Modifier.padding(top = 15.dp),
                color = Color(0xffc40000),
                fontSize = getDisplayService().getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "分",
                modifier = Modifier.padding(start = 2.5.dp, top = 15.dp),
                color = Color(0xff783a18),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
        }
        MetricLabel(text = "积分")
    }
}

@Composable
private fun MetricLabel(text: String, color: Color = Color.Black) {
    // Line height equal to the font size, plus includeFontPadding = false, removes extra vertical
    // space, so the gap above the label is the 5dp padding.
    Text(
        text = text,
        modifier = Modifier.padding(top = 5.dp),
        color = color,
        fontSize = getDisplayService().getFontSize(10f).sp,
        lineHeight = getDisplayService().getFontSize(10f).sp,
        textAlign = TextAlign.Center,
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    )
}
