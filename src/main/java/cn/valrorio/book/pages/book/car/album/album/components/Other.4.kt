package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

// Draws the "other" section grid inside a BoxWithConstraints and lays out its images
// with the focus manager from the current composition.
@Composable
private fun AnimatedOtherSectionGrid(
    section: AlbumImageSection,
    showAddCard: Boolean,
    showRemarks: Boolean,
    dragging: Boolean,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    canDragSort: Boolean,
    onChooseImageTap: (String, Int) -> Unit,
    onAddTouchStateChange: (Boolean) -> Unit,
    onImageTap: (String, Int) -> Unit,
    onUploadRetryTap: (String) -> Unit,
    onRemarkChange: (Int, String) -> Unit,
    isSelected: (String, Int) -> Boolean,
    getUploadState: (String, Int) -> AlbumUploadState,
    onImageLoadStateChange: (String, Int, Boolean, Throwable) -> Unit,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit,
) {
    // The focus manager is read here, in composable scope, and passed down as a plain value with
    // the other arguments.
    val manager = LocalFocusManager.current
    // fillMaxWidth means the constraints carry the full parent width; only 8dp of top padding is
    // taken off. Children keep their own minimum sizes.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(0.dp, 8.dp, 0.dp, 0.dp), propagateMinConstraints = false) {
        // Arguments are positional and ordered differently from this function's parameters, so
        // keep them matched to the callee's signature. The last one, this, hands the constraints
        // scope to the content.
        AnimatedOtherSectionGridContent(
            showRemarks,
            section,
            showAddCard,
            onAddTouchStateChange,
            dragging,
            manager,
            onChooseImageTap,
            canDragSort,
            onDragStateChange,
            onPreviewMove,
            onMove,
            isDeleteMode,
            canModifyCurrentTab,
            isSelected,
            getUploadState,
            onImageTap,
            onUploadRetryTap,
            onImageLoadStateChange,
            onRemarkChange,
            this,
        )
    }
}
