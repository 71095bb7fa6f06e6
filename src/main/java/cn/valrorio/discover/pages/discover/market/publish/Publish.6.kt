package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.discover.R

@Composable
private fun SelectRow(title: String, value: String, arrow: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole 45dp row, insets included, calls onClick.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .height(45.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() }
                .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, color = colorResource(id = R.color.color_454545), fontSize = 14.sp)
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Long values are cut to one line with an ellipsis, so the arrow stays in view.
            Text(
                text = value,
                color = colorResource(id = R.color.color_454545),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                icon = arrow,
                size = 14.dp,
                tint = colorResource(id = R.color.color_000000),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BrandSection(
    sectionTitle: String,
    brandCount: Int,
    selectedText: String,
    brands: List<PublishBrandItem>,
    isVisible: Boolean,
    onExpand: () -> Unit,
    onRowClick: () -> Unit,
    onBrandClose: (Int) -> Unit,
) {
    Column(modifier = Modifier.background(colorResource(id = R.color.color_f0f0f0))) {
        // brandCount only labels the limit; this section does not enforce it.
        Text(
            text = "$sectionTitle（最多选$brandCount个）",
            color = colorResource(id = R.color.color_000000),
            fontSize = 14.sp,
            modifier =
                Modifier.fillMaxWidth()
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(horizontal = 15.dp, vertical = 15.dp),
        )

        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp).padding(bottom = 15.dp)) {
            // With isVisible false, no chips are composed, but the select row below still shows.
            if (isVisible) {
                // Int.MAX_VALUE puts no per-row count limit on chips, so rows wrap only by
                // available width.
                FlowRow(
                    maxItemsInEachRow = Int.MAX_VALUE,
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(colorResource(id = R.color.color_FFFFFF)),
                ) {
                    // Each chip removes itself: onBrandClose gets the chip's position in brands at
                    // composition time, so the caller must remove by that index and recompose
                    // before the next tap. Because clickable follows padding, the 12dp side insets
                    // of a chip do not respond to taps.
                    brands.forEachIndexed { index, item ->
                        Row(
                            modifier =
                                Modifier.height(26.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(colorResource(id = R.color.color_FFFFFF))
                                    .padding(horizontal = 12.dp)
                                    .clickable { onBrandClose(index) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = item.displayText(),
                                color = colorResource(id = R.color.color_000000),
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The icon is decorative; the enclosing chip handles the tap.
                            Image(
                                painter = painterResource(id = R.drawable.close),
                                contentDescription = null,
                                modifier = Modifier.padding(start = 5.dp).size(9.dp),
                            )
                        }
                    }
                }
            }

            // The value is empty, so the row shows only the title and the arrow.
            SelectRow(title = selectedText, value = "", arrow = PublishIcons.RIGHT_BLACK, onClick = { onRowClick() })
        }

        // Here padding comes before clickable, so the 15dp side insets do not trigger onExpand,
        // unlike SelectRow, where the full row width is tappable.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .height(45.dp)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(start = 15.dp, end = 15.dp)
                    .clickable { onExpand() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "展开/收起", color = colorResource(id = R.color.color_454545), fontSize = 14.sp)
            Icon(
                icon = PublishIcons.RIGHT_BLACK,
                size = 14.dp,
                tint = colorResource(id = R.color.color_000000),
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}
