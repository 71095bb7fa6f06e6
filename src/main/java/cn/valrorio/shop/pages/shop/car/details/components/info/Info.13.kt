package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

@Composable
private fun IntroduceCard(introduce: String) {
    // A blank introduction shows no card at all, not even the section title.
    if (introduce.isBlank()) return
    // Modifier order matters here: the padding comes before clip and background, so the white
    // rounded card is inset 10dp from each side and top rather than filling the margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        InfoSectionTitle("车辆介绍")
        // Padding, then clip and background, then padding again: the grey rounded panel is inset
        // in the card, and its text sits 10dp inside the panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 14.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            introduceLineViews(introduce).forEach { line ->
                if (line.hasBracketPair) {
                    // Opening bracket in its own column so wrapped text stays indented after it
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "【",
                            modifier = Modifier.padding(start = 0.dp),
                            color = colorResource(R.color.color_272727),
                            fontSize = 13.sp,
                            lineHeight = 16.sp
                        )
                        // Weight takes the width left after the bracket, so long text wraps within
                        // that column instead of pushing past the row.
                        Text(
                            text = line.bracketRemainderText,
                            modifier = Modifier.weight(1f),
                            color = colorResource(R.color.color_272727),
                            fontSize = 13.sp,
                            lineHeight = 16.sp
                        )
                    }
                } else {
                    Text(
                        text = line.lineText,
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_272727),
                        fontSize = 13.sp,
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

@Composable
private fun DetectionReportTip(useAccidentStyle: Boolean, onClick: () -> Unit) {
    // FillWidth scales the drawable to the padded width and keeps its aspect ratio. Clickable
    // comes after padding, so taps on the margin are ignored.
    Image(
        painter = painterResource(
            id = if (useAccidentStyle) R.drawable.report_tip3 else R.drawable.report_tip2
        ),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clickable(onClick = onClick),
        contentScale = ContentScale.FillWidth
    )
}
