package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Small action-text row and the image cell layout with its optional remark field.
@Composable
private fun OtherActionText(
    icon: Int,
    text: String,
    onClick: () -> Unit,
) {
    // The whole row, icon included, is the tap target.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            // 使用 size、padding 等关键字 调整布局属性
            modifier = Modifier.size(14.dp),
        )
        // Both sizes go through getDisplayService().getFontSize rather than fixed sp values, and
        // the label is kept to one line.
        Text(
            text = text,
            // Image 距离右侧 4
            modifier = Modifier.padding(start = 4.dp),
            color = colorResource(R.color.color_C40000),
            // 设置文本样式
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
        )
    }
}

/**
 * Stacks the image card above an optional remark field, top-aligned at full width.
 */
@Composable
private fun OtherImageCell(
    sectionKey: String,
    showRemarks: Boolean,
    source: String?,
    sourceIndex: Int,
    imageUrl: String,
    thumbUrl: String,
    remarks: String,
    isPlaceholder: Boolean,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    dragging: Boolean,
    selected: Boolean,
    uploadState: AlbumUploadState,
    onImageTap: (String, Int) -> Unit,
    onChooseImageTap: (String, Int) -> Unit,
    onUploadRetryTap: (String) -> Unit,
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit,
    onRemarkChange: (Int, String) -> Unit,
    dragHandleModifier: Modifier,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The card gets every state flag and callback unchanged, including dragHandleModifier.
        OtherImageCard(
            sectionKey = sectionKey,
            source = source,
            sourceIndex = sourceIndex,
            imageUrl = imageUrl,
            thumbUrl = thumbUrl,
            isPlaceholder = isPlaceholder,
            isDeleteMode = isDeleteMode,
            canModifyCurrentTab = canModifyCurrentTab,
            dragging = dragging,
            selected = selected,
            uploadState = uploadState,
            onImageTap = onImageTap,
            onChooseImageTap = onChooseImageTap,
            onUploadRetryTap = onUploadRetryTap,
            onImageLoadStateChange = onImageLoadStateChange,
            dragHandleModifier = dragHandleModifier,
        )
        // The remark field is only composed when showRemarks is true; otherwise the cell is just
        // the card.
        if (showRemarks) {
            // Remembered on onRemarkChange and sourceIndex so the field keeps the same callback
            // across recompositions; a new index or handler rebuilds it, so edits always report
            // the current sourceIndex.
            OtherRemarkField(
                remarks,
                canModifyCurrentTab,
                remember(onRemarkChange, sourceIndex) {
                    { next -> onRemarkChange(sourceIndex, next) }
                },
            )
        }
    }
}
