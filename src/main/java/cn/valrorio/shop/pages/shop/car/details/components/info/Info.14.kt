package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.shop.R

/**
 * White rounded card with a title, then one Row of thumbnails per group in rows; type is passed
 * back with every click.
 */
@Composable
private fun ImageSection(
    title: String,
    rows: List<List<InfoRenderImageItem>>,
    type: Int,
    forMain: Boolean,
    imgListLength: Int,
    onImageClick: (String, Int) -> Unit,
    withConfig: Boolean = false,
    onConfigClick: () -> Unit = {},
) {
    // Padding comes before clip and background, so the card sits 10dp in from the sides and 15dp
    // below what precedes it, and its white fill follows the 10dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 15.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InfoSectionTitle(title, withConfig, onConfigClick)

        rows.forEachIndexed { groupIndex, group ->
            // On the main view, long image lists (100+) only show their first six rows.
            val shouldHideGroup = forMain && imgListLength >= 100 && groupIndex >= 6
            if (!shouldHideGroup) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Video entries are dropped here, and each remaining thumbnail gets an equal
                    // share of the row width at a 4:3 ratio.
                    group.filter { it.type != "video" }.forEach { item ->
                        ImageThumb(
                            model = item.url,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(4f / 3f)
                                .clickable(onClick = remember(onImageClick, item, type) {
                                    { onImageClick(item.url, type) }
                                }),
                            star = true,
                        )
                    }
                    // group.size still counts videos dropped by the filter above.
                    if (group.size == 1) {
                        // This gives the Row a second weighted child, so spacedBy adds an 8dp gap
                        // and the single thumbnail stops 8dp short of the full width.
                        Spacer(Modifier.weight(0.0001f))
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        // Together with the last row's 8dp spacer, this leaves 12dp below the final row.
        Spacer(Modifier.height(4.dp))
    }
}

// End-of-content marker: a short line on each side of a "no more" label.
@Composable
private fun EndLine() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(25.dp)
                .height(1.dp)
                .background(colorResource(id = R.color.color_C4C4C4))
        )
        Text(
            "没有更多了",
            color = colorResource(id = R.color.color_C4C4C4),
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
        Box(
            modifier = Modifier
                .width(25.dp)
                .height(1.dp)
                .background(colorResource(id = R.color.color_C4C4C4))
        )
    }
}
