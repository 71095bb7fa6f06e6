package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

@Composable
private fun AlbumActionText(
    icon: Int,
    text: String,
    onClick: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )

        Text(
            text = text,
            color = colorResource(id = R.color.color_C40000),
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(14f).sp,
            maxLines = 1,
            modifier = Modifier
                .padding(start = 4.dp)
        )
    }
}

@Composable
private fun CarLockedPanel(
    text: String
) {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxSize(0.7f)
    ) {
        Image(
            painter = painterResource(id = R.drawable.lock),
            contentDescription = null,
            modifier = Modifier.size(50.dp)
        )

        Text(
            text = text,
            color = colorResource(id = R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 10.dp)
        )
    }
}

@Composable
private fun CarMainImageSection(
    section: AlbumImageSection,
    mainNodes: List<AlbumImageNode>,
    photoLimit: Int,
    dragging: Boolean,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    canDragSort: Boolean,
    onChooseImageTap: () -> Unit,
    onImageTap: (String, Int) -> Unit,
    onUploadRetryTap: () -> Unit,
    isSelected: (String, Int) -> Boolean,
    getUploadState: (String, Int) -> AlbumUploadState,
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit
) {
    // The upload slot shows only while there is room. With a limit of 9, eight images show the
    // slot and nine hide it. A limit of zero or less never shows it.
    val showUploadSlot = mainNodes.size < photoLimit

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 14.dp)
    ) {
        // An empty list only reaches this branch when photoLimit is zero or less, because
        // otherwise the upload slot is shown. The early return keeps the grid from drawing with
        // nothing in it.
        if (mainNodes.isEmpty() && !showUploadSlot) {
            EmptyAlbumRow()
            return@Column
        }

        AnimatedCarMainGrid(
            section,
            mainNodes,
            showUploadSlot,
            dragging,
            isDeleteMode,
            canModifyCurrentTab,
            canDragSort,
            onChooseImageTap,
            onImageTap,
            onUploadRetryTap,
            isSelected,
            getUploadState,
            onImageLoadStateChange,
            onDragStateChange,
            onPreviewMove,
            onMove
        )
    }

}

@Composable
fun CarTagPanel(
    items: List<PanelItem<String>>,
    activeItemId: String?,
    onToggleItem: (PanelItem<String>) -> Unit
) {
    // Tag items are aligned to the start of the grid.
    InfoPanelGrid(
        items = items,
        activeItemId = activeItemId,
        onToggleItem = onToggleItem,
        horizontalAlignment = Alignment.Start
    )
}
