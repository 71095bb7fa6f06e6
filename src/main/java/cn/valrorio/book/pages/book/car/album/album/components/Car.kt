package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * All callbacks default to no-ops and counts to 0, so it renders with no arguments.
 */
@Composable
fun Car(
    photoTitle: String = "车辆照片",
    photoTip: String = "同步店铺",
    photoHint: String = "* 长按照片可拖动排序，默认第一张为首图",
    videoTitle: String = "车辆视频",
    videoTip: String = "同步店铺",
    videoDesc: String = "* 仅支持上传1个120s以内的视频",
    billId: Long = 0L,
    photoCount: Int = 0,
    photoLimit: Int = 0,
    showCarImg: Boolean = true,
    sections: List<AlbumImageSection> = emptyList(),
    carVideo: String = "",
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    bottomSpace: Float = 16f,
    uploading: Boolean = false,
    videoUploadFailed: Boolean = false,
    uploadProgress: Int = 0,
    modifier: Modifier = Modifier,
    onShareTap: () -> Unit = {},
    onDownloadTap: () -> Unit = {},
    onChooseImageTap: () -> Unit = {},
    onUploadRetryTap: () -> Unit = {},
    onCarVisualMove: (Int, Int) -> Unit = { _, _ -> },
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onVideoTap: (String) -> Unit = {},
    isSelected: (String, Int) -> Boolean = { _, _ -> false },
    getUploadState: (String, Int) -> AlbumUploadState = { _, _ -> AlbumUploadState.Idle },
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> },
) {
    // Shared by the main and the later sections so all of them see one drag state. Only the main
    // section's onDraggingChange sets it.
    var dragging by remember { mutableStateOf(false) }
    // Local copy of the first section's nodes, reordered live while dragging
    var mainNodes by remember { mutableStateOf(sections.firstOrNull()?.nodes ?: emptyList()) }
    // Keyed on sections only, so the local order resyncs when a new list arrives, never when
    // dragging turns false. A list that arrives mid-drag is skipped until sections changes again.
    LaunchedEffect(sections) {
        // Leave the local order alone while a drag is in progress
        if (!dragging) {
            mainNodes = sections.firstOrNull()?.nodes ?: emptyList()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        // Padding follows verticalScroll, so it pads the scrolled content rather than the
        // viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 6.dp, end = 12.dp)
        ) {
            // The locked panel replaces the photo header, every image section and the video
            // section.
            if (!showCarImg) {
                CarLockedPanel(title = "车辆照片已锁")
            } else {
                CarPhotoHeader(
                    title = photoTitle,
                    tip = photoTip,
                    hint = photoHint,
                    billId = billId,
                    photoCount = photoCount,
                    photoLimit = photoLimit,
                    onShareTap = onShareTap,
                    onDownloadTap = onDownloadTap
                )
                // Only the first section is sortable, and it is drawn from mainNodes rather than
                // its own nodes. With an empty list no image section shows, but the header and
                // video still do.
                sections.firstOrNull()?.let { mainSection ->
                    CarMainImageSection(
                        section = mainSection,
                        nodes = mainNodes,
                        photoLimit = photoLimit,
                        dragging = dragging,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        canDrag = canDragSort(),
                        onChooseImageTap = onChooseImageTap,
                        onImageTap = onImageTap,
                        onUploadRetryTap = onUploadRetryTap,
                        isSelected = isSelected,
                        getUploadState = getUploadState,
                        onImageLoadStateChange = onImageLoadStateChange,
                        onDraggingChange = { dragging = it },
                        onPreviewMove = ::previewMoveMain,
                        onCommitMove = ::commitMoveMain
                    )
                }
                sections.drop(1).forEach { section ->
                    CarImageSection(
                        section = section,
                        dragging = dragging,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        onImageTap = onImageTap,
                        onUploadRetryTap = onUploadRetryTap,
                        isSelected = isSelected,
                        getUploadState = getUploadState,
                        onImageLoadStateChange = onImageLoadStateChange
                    )
                }
                CarVideoSection(
                    title = videoTitle,
                    tip = videoTip,
                    desc = videoDesc,
                    carVideo = carVideo,
                    uploading = uploading,
                    videoUploadFailed = videoUploadFailed,
                    uploadProgress = uploadProgress,
                    onVideoTap = onVideoTap
                )
            }
            // Outside the branch, so the bottom gap applies whether or not photos are locked. For
            // example, the default 16f gives 16.dp.
            Spacer(modifier = Modifier.height(bottomSpace.dp))
        }
    }
}
