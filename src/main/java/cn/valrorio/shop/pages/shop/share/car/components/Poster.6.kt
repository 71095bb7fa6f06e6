package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem

// The poster's action group and action button composables,
// plus helpers that pick a poster template and resolve its preview image.

@Composable
private fun PosterActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PosterActionButton(
            text = text,
            onClick = onClick,
            onLongClick = onLongClick
        )
        Text(
            text = hint,
            modifier = Modifier.padding(top = 6.dp),
            color = if (hint == "-") {
                // The default "-" hint is still laid out but drawn transparent, so buttons with
                // and without hints keep the same height.
                Color.Transparent
            } else {
                colorResource(R.color.color_A9A9A9)
            },
            fontSize = displayService.getFontSize(10f).sp
        )
    }
}

@Composable
private fun PosterActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(4.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The pressed state drives the background color, so both branches share interactionSource and
    // pass no indication.
    val interactionModifier = if (onLongClick == null) {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    } else {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick
        )
    }
    Row(
        modifier = modifier
            .height(23.dp)
            .clip(shape)
            .background(
                colorResource(
                    if (pressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), shape)
            .then(interactionModifier)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

private fun List<ShareCarPosterPreviewItem>.firstSoldOrFirstId(isSold: Boolean): Int? = when {
    // An empty list gives null, which also guards the first() calls below.
    isEmpty() -> null
    // When sold, prefer the first item whose templateType is "已售图"; if none exists, fall back to
    // the first item's id.
    isSold -> firstOrNull { it.templateType == "已售图" }.let { sold -> if (sold != null) sold.id else first().id }
    else -> first().id
}

/**
 * Only the listed template types count, and each is limited to its own index range. Any other type
 * is never displayed.
 */
private fun ShareCarPosterPreviewItem.isDisplayPosterTemplate(): Boolean = when (templateType) {
    "已售图" -> templateIndex in 0..6
    "简图" -> templateIndex in 0..4
    "中图" -> templateIndex in 0..5
    "长图" -> templateIndex in 0..4
    "短图" -> templateIndex in 0..7
    else -> false
}

private fun ShareCarPosterPreviewItem.previewImageModel(
    renderData: ShareCarMappedData
): Any {
    val imageUrl = imageUrl.ifBlank { renderData.imgList.firstOrNull().orEmpty() }
    // The result is either a URL string or a drawable resource id, hence Any. The placeholder is
    // used only when both the item URL and the first render image are blank.
    return if (imageUrl.isBlank()) R.drawable.empty else imageUrl
}
