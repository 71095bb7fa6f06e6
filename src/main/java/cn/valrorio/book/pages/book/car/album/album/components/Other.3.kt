package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.utils.Uni

/**
 * Renders one album image section: a header with share and download, then either an empty row or
 * the image grid, plus a full-width add row for the "other-0" section.
 */
@Composable
private fun OtherImageSection(
    billId: Long,
    section: AlbumImageSection,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    dragging: Boolean,
    canDragSort: Boolean,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit,
    onChooseImageTap: (String, Int) -> Unit,
    onAddItemsTap: (String) -> Unit,
    onAddTouchStateChange: (Boolean) -> Unit,
    onImageTap: (String, Int) -> Unit,
    onUploadRetryTap: (String) -> Unit,
    onRemarkChange: (Int, String) -> Unit,
    isSelected: (String, Int) -> Boolean,
    getUploadState: (String, Int) -> AlbumUploadState,
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit
) {
    // Read here because the click lambda below is not composable and cannot read composition
    // locals.
    val manager = LocalFocusManager.current
    val isOtherSection = section.key == "other-0"
    val isPlaceholderSection = section.key == "other-0"
    // The "other-0" section never gets an add tile in the grid; others lose it once full, e.g. 9
    // nodes with max 9.
    val canAddMore = !isPlaceholderSection && section.nodes.size < section.max
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        // In "other-0" the header counts only real images, e.g. 3 nodes with 1 placeholder shows
        // 2.
        OtherSectionHeader(
            billId = billId,
            section = section,
            isOtherSection = isOtherSection,
            count = if (isPlaceholderSection) section.nodes.count { !it.otherIsPlaceholderNode() } else section.nodes.size,
            onShareTap = onShareTap,
            onDownloadTap = onDownloadTap
        )
        // An empty "other-0" section always lands here, because canAddMore is false for it.
        if (section.nodes.isEmpty() && !canAddMore) {
            EmptyOtherRow()
        } else {
            AnimatedOtherSectionGrid(
                section = section,
                canAddMore = canAddMore,
                isPlaceholderSection = isPlaceholderSection,
                dragging = dragging,
                isDeleteMode = isDeleteMode,
                canModifyCurrentTab = canModifyCurrentTab,
                canDragSort = canDragSort,
                onChooseImageTap = onChooseImageTap,
                onAddTouchStateChange = onAddTouchStateChange,
                onImageTap = onImageTap,
                onUploadRetryTap = onUploadRetryTap,
                onRemarkChange = onRemarkChange,
                isSelected = isSelected,
                getUploadState = getUploadState,
                onImageLoadStateChange = onImageLoadStateChange,
                onDragStateChange = onDragStateChange,
                onPreviewMove = onPreviewMove,
                onMove = onMove
            )
        }
        // Its only add entry, shown until nodes reach max; it reports the section key, not an
        // index.
        if (isPlaceholderSection && section.nodes.size < section.max) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 3.dp, top = 15.dp, end = 3.dp)
                    .height(29.dp)
                    .background(colorResource(R.color.color_F0F0F0))
                    .clickable {
                        // 先清除焦点并收起键盘，再回调添加入口。
                        manager.clearFocus(true)
                        Uni.hideKeyboard()
                        onAddItemsTap(section.key)
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.add),
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
