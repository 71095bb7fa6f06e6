package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R

@Composable
fun Other(
    billId: Long = 0L,
    showConditionImg: Boolean = true,
    sections: List<AlbumImageSection> = emptyList(),
    carConditionVideos: List<AlbumVideoItem> = emptyList(),
    transferCarVideo: String = "",
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    bottomSpace: Float = 16f,
    uploading: Boolean = false,
    uploadingVideoType: Int = -1,
    videoUploadFailed: Boolean = false,
    uploadProgress: Int = 0,
    modifier: Modifier = Modifier,
    onShareTap: () -> Unit = {},
    onDownloadTap: () -> Unit = {},
    onChooseImageTap: (String, Int) -> Unit = { _, _ -> },
    onAddItemsTap: (String) -> Unit = {},
    onSectionVisualMove: (String, Int, Int) -> Unit = { _, _, _ -> },
    onRemarkChange: (Int, String) -> Unit = { _, _ -> },
    onUploadRetryTap: (String) -> Unit = {},
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onVideoTap: (String) -> Unit = {},
    isSelected: (String, Int) -> Boolean = { _, _ -> false },
    getUploadState: (String, Int) -> AlbumUploadState? = { _, _ -> null },
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> }
) {
    // Chooses which list is shown (see below) and is forwarded as isDragging. It is set only
    // through the onDraggingChange callbacks.
    val isDraggingSection = remember { mutableStateOf(false) }
    // Separate from isDraggingSection. It is only written by onDragSortActiveChange and only read
    // through canDragSort.
    val isDragSortActive = remember { mutableStateOf(false) }
    // Holds a rebuilt copy of sections so a drag can reorder it locally. The initial value is
    // computed only once; later syncing is done by the effect below.
    val renderSections = remember { mutableStateOf(copyOtherSections(sections)) }
    // Re-copies whenever sections changes, but not mid-drag, so an incoming list cannot overwrite
    // the order the user is dragging.
    LaunchedEffect(sections) {
        if (!isDraggingSection.value) {
            renderSections.value = copyOtherSections(sections)
        }
    }
    // While a drag is running, the locally reordered copy is shown instead of the incoming sections
    val renderedSections = if (isDraggingSection.value && renderSections.value.isNotEmpty()) renderSections.value else sections

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // When locked, the panel replaces everything, so neither image sections nor either
            // video section is rendered.
            if (!showConditionImg) {
                OtherLockedPanel("其他照片已锁")
            } else {
                // On-screen order is fixed by these keys: other-0, other videos, other-1, then the
                // transfer video, whatever order the list has. A missing key just skips that
                // section.
                sectionByKey(renderedSections, "other-0")?.let { other0 ->
                    OtherImageSection(
                        billId = billId,
                        section = other0,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        isDragging = isDraggingSection.value,
                        canDragSort = canDragSort(
                            canModifyCurrentTab = canModifyCurrentTab,
                            isDeleteMode = isDeleteMode,
                            sections = renderedSections,
                            getUploadState = getUploadState,
                            isDragSortActive = isDragSortActive
                        ),
                        onShareTap = onShareTap,
                        onDownloadTap = onDownloadTap,
                        onChooseImageTap = onChooseImageTap,
                        onAddItemsTap = onAddItemsTap,
                        onDragSortActiveChange = remember {
                            { active ->
                                isDragSortActive.value = active
                            }
                        },
                        onImageTap = onImageTap,
                        onUploadRetryTap = onUploadRetryTap,
                        onRemarkChange = onRemarkChange,
                        isSelected = isSelected,
                        getUploadState = getUploadState,
                        onImageLoadStateChange = onImageLoadStateChange,
                        onDraggingChange = remember {
                            { dragging ->
                                isDraggingSection.value = dragging
                            }
                        },
                        onMoveSection = remember(sections, other0) {
                            { dragging, hovered ->
                                moveSection(other0, renderSections, sections, dragging, hovered)
                            }
                        },
                        onRelayVisualMove = remember(onSectionVisualMove, other0) {
                            { dragging, hovered ->
                                relayVisualMove(other0, onSectionVisualMove, dragging, hovered)
                            }
                        }
                    )
                }
                // One shared upload state feeds both video sections. uploadingVideoType decides
                // which one shows it: 2 here, 3 for the single video below. progress is passed to
                // both unfiltered.
                OtherMultiVideoSection(
                    title = "其他视频",
                    subtitle = "仅内部查看",
                    hint = "* 支持上传3个120s以内的视频",
                    videos = carConditionVideos,
                    uploading = uploading && uploadingVideoType == 2,
                    failed = videoUploadFailed && uploadingVideoType == 2,
                    progress = uploadProgress,
                    onVideoTap = onVideoTap
                )
                // Same wiring as other-0. onMoveSection and onRelayVisualMove are rebuilt when
                // sections or this section changes, so they never act on a stale list.
                sectionByKey(renderedSections, "other-1")?.let { other1 ->
                    OtherImageSection(
                        billId = billId,
                        section = other1,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        isDragging = isDraggingSection.value,
                        canDragSort = canDragSort(
                            canModifyCurrentTab = canModifyCurrentTab,
                            isDeleteMode = isDeleteMode,
                            sections = renderedSections,
                            getUploadState = getUploadState,
                            isDragSortActive = isDragSortActive
                        ),
                        onShareTap = onShareTap,
                        onDownloadTap = onDownloadTap,
                        onChooseImageTap = onChooseImageTap,
                        onAddItemsTap = onAddItemsTap,
                        onDragSortActiveChange = remember {
                            { active ->
                                isDragSortActive.value = active
                            }
                        },
                        onImageTap = onImageTap,
                        onUploadRetryTap = onUploadRetryTap,
                        onRemarkChange = onRemarkChange,
                        isSelected = isSelected,
                        getUploadState = getUploadState,
                        onImageLoadStateChange = onImageLoadStateChange,
                        onDraggingChange = remember {
                            { dragging ->
                                isDraggingSection.value = dragging
                            }
                        },
                        onMoveSection = remember(sections, other1) {
                            { dragging, hovered ->
                                moveSection(other1, renderSections, sections, dragging, hovered)
                            }
                        },
                        onRelayVisualMove = remember(onSectionVisualMove, other1) {
                            { dragging, hovered ->
                                relayVisualMove(other1, onSectionVisualMove, dragging, hovered)
                            }
                        }
                    )
                }

                // Only the type-3 upload state reaches this section. The video is a single string
                // rather than a list.
                OtherSingleVideoSection(
                    title = "交车视频",
                    subtitle = "仅内部查看",
                    hint = "* 仅支持上传1个120s以内的视频",
                    video = transferCarVideo,
                    uploading = uploading && uploadingVideoType == 3,
                    failed = videoUploadFailed && uploadingVideoType == 3,
                    progress = uploadProgress,
                    onVideoTap = onVideoTap
                )
            }

            // bottomSpace is in dp, 16 by default. The Column has no bottom padding, so this
            // spacer is the only gap under the last section.
            Spacer(Modifier.height(bottomSpace.dp))
        }
    }
}

/**
 * firstOrNull means a duplicated key resolves to its first occurrence, and an absent key gives
 * null.
 */
private fun sectionByKey(
    sections: List<AlbumImageSection>,
    key: String
): AlbumImageSection? = sections.firstOrNull { it.key == key }

/**
 * Each section is rebuilt and each image copied, so reordering the result for a drag leaves the
 * caller's list and its image lists untouched. Any field added to AlbumImageSection must be listed
 * here, or the copy falls back to its default.
 */
private fun copyOtherSections(sections: List<AlbumImageSection>): List<AlbumImageSection> {
    return sections.map { section ->
        AlbumImageSection(
            key = section.key,
            title = section.title,
            subtitle = section.subtitle,
            imageList = section.imageList.map { image -> image.copy() },
            showTopBtns = section.showTopBtns,
            showAddBtn = section.showAddBtn,
            coverSize = section.coverSize,
            showLeftBar = section.showLeftBar
        )
    }
}

@Composable
private fun OtherLockedPanel(text: String) {
    // The background comes after the bottom padding, so of the 122dp height only 110dp is grey.
    // The last 12dp shows the white parent behind it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(122.dp)
            .padding(bottom = 12.dp)
            .background(colorResource(R.color.color_F5F5F5)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            color = colorResource(R.color.color_000000),
            textAlign = TextAlign.Center
        )
    }
}
