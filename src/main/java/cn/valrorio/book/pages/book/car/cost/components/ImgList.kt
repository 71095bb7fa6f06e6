/*
 * Lays out expense photos as a grid of square tiles, up to five per row, with an optional upload
 * tile after the last photo. CostImageUploadSection works out the tile size and the row count,
 * then fills each slot with either CostImageItemCell or the upload image. CostImageItemCell stacks
 * a thumbnail with a delete icon, a progress overlay or an error overlay, chosen from the item's
 * ok and error fields, and both overlays are drawn by CostImageMask. Nothing is stored here: every
 * frame is drawn from imgList, and taps go back to the caller as the item or its index.
 */
package cn.valrorio.book.pages.book.car.cost.components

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
import cn.valrorio.common.services.displayService

/**
 * 费用详情照片网格组件
 */

// 费用照片上传区组件
@Composable
fun CostImageUploadSection(imgList:List<CostImageItem> = emptyList(),
                           modifyAuth: Boolean=false,
                           canAdd:Boolean=true,
                           fixedImageSize: Dp? = null,
                           getThumbUrl: (String) -> String = { it },
                           onPreviewImgClick: (CostImageItem)->Unit={}, // 预览图片点击事件
                           onDeleteImgClick: (Int)->Unit={}, // 删除图片点击事件
                           onReloadImgClick: (Int)->Unit={}, // 重新加载图片点击事件
                           onChooseImgClick:()->Unit={}, // 上传图片点击事件
) {
    // 外层容器
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF))
        // 底部外边距
        .padding(bottom = 10.dp)) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                // 左右外边距和上边距
                .padding(start = 15.dp, top = 5.dp, end = 15.dp)
        ) {
            // 每个图片或上传按钮的尺寸。默认使用页面内部按最大宽度计算的自适应尺寸，
            // 传入 fixedImageSize 时使用外部指定的统一正方形尺寸。
            val gap = 8.dp
            // The padding sits on this box's modifier, so maxWidth is the width left after the
            // 15dp side margins, shared by five tiles and four 8dp gaps; for example, 345dp gives
            // (345 - 32) / 5 = 62.6dp per tile.
            val adaptiveSize = (maxWidth - gap * 4f) / 5f
            // A non-null fixedImageSize replaces the computed size for every photo and for the
            // upload tile alike.
            val imageSize = fixedImageSize ?: adaptiveSize

            // 使用 Column 模拟 flex-wrap 换行
            val cells = imgList.size + if (canAdd) 1 else 0
            // This is ceiling division into rows of five: 7 photos plus the upload tile make 8
            // cells and (8 + 4) / 5 = 2 rows, while an empty list with canAdd false gives 0 rows
            // and draws nothing.
            val rows = (cells + 4) / 5

            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // 每一行最多 5 个
                repeat(rows) { rowIndex ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = gap),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = androidx.compose.ui.Alignment.Top,
                    ) {
                        // Every row walks all five slots even when fewer cells remain, and because
                        // spacedBy packs the children from the start, a short last row lines up on
                        // the left.
                        repeat(5) { columnIndex ->
                            val index = rowIndex * 5 + columnIndex
                            // The when has no else branch, so slots past the last cell emit
                            // nothing.
                            when {
                                // 已有照片
                                index < imgList.size -> {
                                    val item = imgList[index]
                                    // Photos that have finished uploading (ok) show the URL
                                    // returned by getThumbUrl; the others show the tmp value. The
                                    // index is the position in imgList that the delete and reload
                                    // callbacks get back.
                                    CostImageItemCell(
                                        item = item,
                                        index = index,
                                        imageSize = imageSize,
                                        modifyAuth = modifyAuth,
                                        thumbUrl = if (item.ok) getThumbUrl(item.url) else item.tmp,
                                        onPreviewImgClick = onPreviewImgClick,
                                        onDeleteImgClick = onDeleteImgClick,
                                        onReloadImgClick = onReloadImgClick,
                                    )
                                }
                                // 第一个空位显示上传按钮
                                index == imgList.size && canAdd -> {
                                    // This branch matches only when index equals imgList.size, so
                                    // the upload tile shows once, in the slot right after the last
                                    // photo, and only while canAdd is true.
                                    Image(
                                        painter = painterResource(id = R.drawable.upload_img),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(imageSize)
                                            .clickable { onChooseImgClick() },
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// 单张费用照片
@Composable
private fun CostImageItemCell(
    item: CostImageItem,
    index: Int,
    imageSize: Dp,
    modifyAuth: Boolean,
    thumbUrl: String,
    onPreviewImgClick: (CostImageItem) -> Unit,
    onDeleteImgClick: (Int) -> Unit,
    onReloadImgClick: (Int) -> Unit,
) {
    // The rounded clip keeps the overlays inside the tile corners. TopEnd is the default
    // placement, which puts the delete icon in the top-right corner, while the thumbnail sets its
    // own Center alignment.
    Box(
        modifier = Modifier
            .size(imageSize)
            .clip(RoundedCornerShape(4.dp)),
        contentAlignment = androidx.compose.ui.Alignment.TopEnd,
    ) {
        // 图片
        ImageThumb(
            src = thumbUrl,
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.Center)
                .clickable { onPreviewImgClick(item) },
            imageWidth = imageSize,
            imageHeight = imageSize,
        )

        // 删除按钮
        if (modifyAuth && item.ok) {
            // The delete icon needs both modifyAuth and a finished upload, so photos still
            // uploading or never uploaded can't be removed from here; its size is 14 * 1.25 =
            // 17.5dp.
            Image(
                painter = painterResource(id = R.drawable.delete_red),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp * 1.25f)
                    .clickable { onDeleteImgClick(index) },
            )
        }

        // 加载中遮罩
        if (!item.ok && item.error.isBlank()) {
            // The progress overlay shows only while the upload isn't finished and no error is set,
            // so an error always replaces it.
            CostImageMask {
                // progress is shown as it stands with a percent sign added, e.g. 40 gives "40%".
                Text(
                    text = "${item.progress}%",
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(16f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // 错误提示
        if (item.error.isNotBlank()) {
            // The error overlay is checked apart from ok, so it shows whenever error isn't blank.
            // Tapping it asks the caller to retry the photo at this index.
            CostImageMask(modifier = Modifier.clickable { onReloadImgClick(index) }) {
                // The message is cut to two lines with an ellipsis so it fits inside the small
                // square tile.
                Text(
                    text = item.error,
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12.5f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = displayService.getFontSize(14.5f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

// 图片遮罩层
@Composable
private fun CostImageMask(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxSize covers the whole tile, because the parent Box has a fixed size; the overlay is
    // black at 60% alpha.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // The content is centred by the box's Center alignment.
        content()
    }
}
