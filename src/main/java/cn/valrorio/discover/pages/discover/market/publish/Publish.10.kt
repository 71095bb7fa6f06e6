package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asString

private val PublishRed = Color(0xFFC40000)

@Composable
private fun BottomPublishBar(
    bottomSafe: Dp,
    onPublish: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        // The bottom safe inset is added to the height and also used as bottom padding, so the
        // visible area stays 54.dp: 6 top plus the 40.dp button, leaving 8 below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + bottomSafe)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomSafe),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(PublishRed)
                    .clickable { onPublish() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "立即发布",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun DividerLine() {
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

private fun Map<String, Any?>.toPublishBrandItem(): PublishBrandItem {
    // The name keys win. The plain keys are read only when the name value is blank.
    val brand = this["brandName"].asString().ifBlank { this["brand"].asString() }
    val series = this["seriesName"].asString().ifBlank { this["series"].asString() }
    return PublishBrandItem(
        brand = brand,
        series = series,
        carBrandId = this["carBrandId"].asString(),
        carSeriesId = this["carSeriesId"].asString(),
    )
}

private fun PublishBrandItem.displayText(): String {
    // Without a series id only the brand is shown, even when a series name is present.
    return if (carSeriesId.isBlank()) brand else "$brand $series"
}

private fun PublishBrandItem.sameAs(other: PublishBrandItem): Boolean {
    // Ids decide only when both items carry both ids. If either side lacks one, matching falls
    // back to brand and series names, so an item without ids can still match one that has ids.
    return if (carBrandId.isNotBlank() && carSeriesId.isNotBlank() && other.carBrandId.isNotBlank() && other.carSeriesId.isNotBlank()) {
        carBrandId == other.carBrandId && carSeriesId == other.carSeriesId
    } else {
        brand == other.brand && series == other.series
    }
}
