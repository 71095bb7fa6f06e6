package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem

@Composable
internal fun ShareCarPricetagPreviewCard(
    item: ShareCarPricetagPreviewItem,
    data: ShareCarMappedData,
    selected: Boolean,
    exportNodeId: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val previewWidth = item.previewWidth()
    val previewHeight = item.previewHeight()
    // The custom path needs both the "custom" type and non-null template data. Anything else uses
    // the CSS renderer.
    val useCustomTemplate = item.templateType == "custom" && item.templateData != null
    val pricetagValueMap = remember(item, data) { item.buildPricetagTemplateValueMap(data) }
    // Keyed on the stable key plus data rather than the item itself, so a new item instance with
    // the same key reuses the built CSS data.
    val cssData = remember(item.pricetagCssStableKey(data), data) { item.buildPricetagCssData(data) }
    // The skeleton shows only when there is no template data, no item image and no car images.
    // This check runs before the template choice.
    val isEmptyPreview = item.templateData == null && item.imageUrl.isBlank() && data.imgList.isEmpty()
    // The outer box is always 238 dp tall whatever previewHeight is. Clicks show no ripple or
    // other press indication.
    Box(
        modifier = modifier
            .width(previewWidth.dp)
            .height(238.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset(y = 12.dp)
                .width(previewWidth.dp)
                .height(previewHeight.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isEmptyPreview) {
                ShareCarPricetagSkeleton(
                    previewWidth,
                    previewHeight,
                )
            } else {
                if (useCustomTemplate) {
                    // A missing or non-positive design size falls back to 750 x 1060. The image
                    // falls back to the first car image, then to empty.
                    PricetagCustomTemplateComponent(
                        templateJson = item.templateData?.values?.get("poster").asPricetagTemplateJson(),
                        width = previewWidth,
                        height = previewHeight,
                        defaultDesignWidth = item.designWidth?.takeIf { it > 0 } ?: 750,
                        defaultDesignHeight = item.designHeight?.takeIf { it > 0 } ?: 1060,
                        imageUrl = item.imageUrl.ifBlank { data.imgList.firstOrNull().orEmpty() },
                        valueMap = pricetagValueMap,
                        hideToggleIcon = item.shouldHidePricetagToggleIcon(data),
                    )
                } else {
                    SharePosterTemplateRenderComponent(
                        cssData,
                        previewWidth.toFloat(),
                        previewHeight.toFloat(),
                    )
                }
            }
        }
        if (selected) {
            // Drawn after the preview with the same offset and size, so the border sits on top of
            // it and lines up with it.
            Box(
                modifier = Modifier
                    .offset(y = 12.dp)
                    .width(previewWidth.dp)
                    .height(previewHeight.dp)
                    .border(5.dp, Color(0xFF00C400), RoundedCornerShape(5.dp)),
            )
        }
        // Zero-size empty text node, present only when an export node id is set
        if (exportNodeId.isNotBlank()) {
            Text(text = "", modifier = Modifier.size(0.dp))
        }
    }
}
