package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import coil.compose.AsyncImage

private fun LazyListScope.posterRowContent(
    posterPreviewItems: List<ShareCarPosterPreviewItem>,
    renderData: ShareCarMappedData,
    selectedPosterIndex: Int,
    onIndexSelected: (Int) -> Unit,
    onSelect: (ShareCarPosterPreviewItem) -> Unit
) {
    // The spacers are list items, so they scroll with the posters rather than staying fixed.
    item("poster_leading_space") {
        Spacer(Modifier.width(14.dp))
    }
    itemsIndexed(
        posterPreviewItems,
        key = { index, posterItem -> posterRowItemKey(renderData, index, posterItem) }
    ) { index, posterItem ->
        ShareCarPosterPreviewCard(
            item = posterItem,
            selected = index == selectedPosterIndex,
            renderData = renderData,
            onClick = {
                onIndexSelected(index)
                onSelect(posterItem)
            },
            modifier = Modifier.padding(horizontal = 5.dp)
        )
    }
    item("poster_trailing_space") {
        Spacer(Modifier.width(14.dp))
    }
}

/** Stable LazyRow key for a poster item, independent of its position. */
private fun posterRowItemKey(renderData: ShareCarMappedData, index: Int, item: ShareCarPosterPreviewItem): Any {
    // The index is ignored, so the key does not change when items move. Keys must be unique across
    // the row, including the two spacer keys, or the lazy list fails.
    return item.posterStableKey(renderData)
}

/** Forwards edited text, cut to at most 2000 characters. */
private fun posterTextCallback(onTextChange: (String) -> Unit, text: String) {
    // Text of 2000 characters or fewer is passed through unchanged.
    onTextChange(text.take(2000))
}

@Composable
private fun ShareCarPosterPreviewCard(
    item: ShareCarPosterPreviewItem,
    selected: Boolean,
    renderData: ShareCarMappedData,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val cardWidth = item.previewWidth()
    val cardHeight = item.previewHeight()
    // Rebuilt only when the poster key or the render data change
    val cssData = remember(item.posterStableKey(renderData), renderData) { item.buildPosterCssData(renderData) }
    val hasCssTemplate = cssData.views.isNotEmpty()
    val hasTemplateData = item.templateData != null
    // Without template data, own image URL or a usable image in renderData.imgList, only a skeleton is shown
    val canLoadImage = hasTemplateData || item.imageUrl.isNotBlank() || renderData.imgList.any {
        it.isUsablePosterImage()
    }
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(238.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The outer box is 12dp taller than the card, and the card is pinned to its bottom, so a
        // 12dp gap always sits above it. For example, a 200-high card gets a 212dp box.
        Box(
            modifier = Modifier.width(cardWidth.dp).height((cardHeight + 12).dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(cardWidth.dp)
                    .height(cardHeight.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.TopCenter
            ) {
                // Branch order matters. The skeleton check comes first, so a card with CSS views
                // but nothing loadable still shows the skeleton, not the template.
                when {
                    !canLoadImage -> {
                        ShareCarPosterSkeleton(cardWidth, cardHeight)
                    }
                    hasCssTemplate -> {
                        SharePosterTemplateRenderComponent(
                            cssData,
                            cardWidth.toFloat(),
                            cardHeight.toFloat()
                        )
                    }
                    else -> {
                        val imageUrl = item.posterItemImageUrl(renderData)
                        AsyncImage(
                            model = if (imageUrl.isBlank()) R.drawable.empty else imageUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .width(cardWidth.dp)
                                .height(cardHeight.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            placeholder = painterResource(R.drawable.empty),
                            error = painterResource(R.drawable.empty),
                            fallback = painterResource(R.drawable.empty)
                        )
                    }
                }
            }
            // The border is drawn as a separate box after the content, so it paints over the
            // template or image. It uses the same bottom alignment and size so it lines up with
            // the card.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(cardWidth.dp)
                        .height(cardHeight.dp)
                        .border(5.dp, Color(0xFF00C400), RoundedCornerShape(4.dp))
                )
            }
        }
    }
}
