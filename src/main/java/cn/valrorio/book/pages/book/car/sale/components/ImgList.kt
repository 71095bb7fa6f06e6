/*
 * Renders a five-column grid of sale images with an optional trailing upload tile, sized from the
 * available width. SaleImageUploadSection works out the cell size and row count, then walks the
 * slots in order: slots below imgList.size become SaleImageItemCell, and the slot just after them
 * becomes the upload tile when canAdd is set. Each cell stacks a thumbnail with optional delete,
 * progress and error overlays, picked from the item's ok, error and progress fields. Every action
 * goes back to the caller through callbacks, either by item or by list index, so the caller owns
 * the list and any changes to it.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService

/**
 * Lays out imgList row by row rather than with a lazy grid, so every cell is composed at once. The
 * index passed to the delete and reload callbacks is the item's position in imgList.
 */
@Composable
fun SaleImageUploadSection(
    imgList: List<SaleImageItem> = emptyList(),
    modifyAuth: Boolean = false,
    canAdd: Boolean = true,
    getThumbUrl: (String) -> String = { it },
    onPreviewImgClick: (SaleImageItem) -> Unit = {},
    onDeleteImgClick: (Int) -> Unit = {},
    onReloadImgClick: (Int) -> Unit = {},
    onChooseImgClick: () -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(bottom = 10.dp)
    ) {
        // BoxWithConstraints supplies maxWidth, which the cell size is derived from after the 15dp
        // side padding is taken off.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 0.dp)
        ) {
            val rowSpacing = 8.dp
            val columnCount = 5
            // Cells are square and fill the width exactly. For example, with maxWidth 345dp there
            // are four 8dp gaps, so each cell is (345 - 32) / 5 = 62.6dp.
            val itemSize = (maxWidth - rowSpacing * (columnCount - 1)) / columnCount
            val totalCount = imgList.size + if (canAdd) 1 else 0
            // Rounds up by integer division. Seven images plus the upload tile give 8 slots, so (8
            // + 4) / 5 = 2 rows. With no images and canAdd false this is 0, and nothing is drawn.
            val rowCount = (totalCount + columnCount - 1) / columnCount

            Column(Modifier.fillMaxWidth()) {
                repeat(rowCount) { rowIndex ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = rowSpacing),
                        horizontalArrangement = Arrangement.spacedBy(rowSpacing),
                        verticalAlignment = Alignment.Top
                    ) {
                        repeat(columnCount) { columnIndex ->
                            val index = rowIndex * columnCount + columnIndex
                            // Slots past the last image and the upload tile emit nothing, so a
                            // short final row stays left-aligned.
                            when {
                                index < imgList.size -> {
                                    val item = imgList[index]
                                    // The key joins url, tmp and the index. An item that moves to
                                    // another index therefore gets a fresh cell and loses its
                                    // remembered state.
                                    key(item.url + item.tmp + index) {
                                        SaleImageItemCell(
                                            item = item,
                                            index = index,
                                            imageSize = itemSize,
                                            modifyAuth = modifyAuth,
                                            thumbUrl = if (item.ok) getThumbUrl(item.url) else item.tmp,
                                            onPreviewImgClick = onPreviewImgClick,
                                            onDeleteImgClick = onDeleteImgClick,
                                            onReloadImgClick = onReloadImgClick
                                        )
                                    }
                                }
                                // The upload tile can only take the single slot right after the
                                // last image.
                                index == imgList.size && canAdd -> {
                                    // Remembering the wrapper keyed on the callback keeps the same
                                    // lambda across recompositions until onChooseImgClick changes.
                                    val onUploadImgClick = remember(onChooseImgClick) { { onChooseImgClick() } }
                                    Image(
                                        painter = painterResource(id = R.drawable.upload_img),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(itemSize)
                                            .clickable(onClick = onUploadImgClick),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                else -> Unit
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The overlays are drawn in order inside a Box aligned to TopEnd. Later overlays cover earlier
 * ones, and an error mask sits above everything else.
 */
@Composable
private fun SaleImageItemCell(
    item: SaleImageItem,
    index: Int,
    imageSize: Dp,
    modifyAuth: Boolean,
    thumbUrl: String,
    onPreviewImgClick: (SaleImageItem) -> Unit,
    onDeleteImgClick: (Int) -> Unit,
    onReloadImgClick: (Int) -> Unit,
) {
    Box(
        Modifier
            .size(imageSize)
            .clip(RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopEnd
    ) {
        // Keyed on item, so a changed item rebuilds the preview lambda and the click passes the
        // current value.
        val onPreview = remember(item, onPreviewImgClick) { { onPreviewImgClick(item) } }
        ImageThumb(
            src = thumbUrl,
            modifier = Modifier
                .align(Alignment.Center)
                .clickable(onClick = onPreview),
            imageWidth = imageSize,
            imageHeight = imageSize,
            objectFit = ContentScale.Crop,
        )

        // The delete icon shows only for finished items when modifyAuth is set. It sits in the
        // top-end corner because of the Box's contentAlignment.
        if (modifyAuth && item.ok) {
            val onDelete = remember(index, onDeleteImgClick) { { onDeleteImgClick(index) } }
            Image(
                painter = painterResource(id = R.drawable.delete_red),
                contentDescription = null,
                modifier = Modifier
                    .size(17.5.dp)
                    .clickable(onClick = onDelete)
            )
        }

        // The progress mask shows while an item is unfinished and has no error, for example "45%".
        if (!item.ok && item.error.isBlank()) {
            SaleImageMask {
                Text(
                    text = "${item.progress}%",
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // A non-blank error shows a mask whatever ok is. Tapping it asks the caller to reload by
        // index, and two lines of text are kept before the ellipsis.
        if (item.error.isNotBlank()) {
            val onReload = remember(index, onReloadImgClick) { { onReloadImgClick(index) } }
            SaleImageMask(Modifier.clickable(onClick = onReload)) {
                Text(
                    text = item.error,
                    modifier = Modifier.padding(start = 6.dp, end = 6.dp),
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(12.5f).sp,
                    lineHeight = getDisplayService().getFontSize(14.5f).sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * A 60% black overlay that fills its parent cell and centres its content. The caller's modifier
 * comes first, so a click handler covers the whole mask.
 */
@Composable
private fun SaleImageMask(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}
