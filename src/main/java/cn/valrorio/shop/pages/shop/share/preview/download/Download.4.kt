package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent

@Composable
private fun PreviewDownloadPosterStrip(
    items: List<PreviewDownloadRenderItem>,
    selectedIndex: Int,
    borderColor: Color,
    onSelect: (Int) -> Unit
) {
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(290.dp)
            .horizontalScroll(scrollState)
            .padding(start = 30.dp, end = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.Top
    ) {
        // If selectedIndex matches no index, for example -1, no card is drawn as selected.
        items.forEachIndexed { index, item ->
            val selected = index == selectedIndex
            PreviewDownloadRenderCard(
                item = item,
                selected = selected,
                borderColor = borderColor,
                onClick = { onSelect(index) }
            )
        }
    }
}
@Composable
private fun PreviewDownloadRenderCard(item: PreviewDownloadRenderItem, selected: Boolean, borderColor: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val cardWidth = item.templateItem.previewWidth().dp
    val cardHeight = item.templateItem.previewHeight().dp
    // The 10dp extra width and 275dp fixed height leave room around the card. The inner card
    // starts 35dp down, so a preview taller than 240dp is squeezed to fit; the strip's 290dp
    // height leaves 15dp more below.
    Box(
        modifier = modifier
            .width(10.dp + cardWidth)
            .height(275.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopCenter
    ) {
        // Clip comes before background so the white fill has rounded corners. The border then uses
        // the same 5dp shape.
        Box(
            modifier = Modifier
                .padding(top = 35.dp)
                .width(cardWidth)
                .height(cardHeight)
                .clip(
                    RoundedCornerShape(
                        5.dp
                    )
                )
                .background(color = colorResource(R.color.color_FFFFFF))
                .then(
                    if (selected) {
                        Modifier.border(
                            2.5.dp, Color(0xFF00C400), RoundedCornerShape(
                                5.dp
                            )
                        )
                    } else {
                        Modifier.border(
                            0.5.dp, borderColor, RoundedCornerShape(
                                5.dp
                            )
                        )
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The poster renders at the same preview size as its box, so it fills the card without
            // being scaled.
            SharePosterTemplateRenderComponent(cssData = item.cssData, width = item.templateItem.previewWidth(), height = item.templateItem.previewHeight())
        }
        // The check icon spans 6dp to 28dp from the top, inside the card's 35dp top gap, so it
        // sits above the card instead of covering the poster.
        if (selected) {
            Image(
                painter = painterResource(id = R.drawable.success_icon),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 6.dp)
                    .width(22.dp)
                    .height(22.dp)
            )
        }
    }
}
