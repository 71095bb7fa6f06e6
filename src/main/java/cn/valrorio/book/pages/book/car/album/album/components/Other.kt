/*
 * Renders a scrollable "other" album tab: either a locked panel, or two keyed image sections with
 * drag-to-sort grids, a multi-video block and a single video block. Other keeps a detached copy of
 * the incoming sections and shows that copy only while a drag is running, so preview reorders stay
 * local until the drag ends. OtherImageSection passes each grid cell to OtherDragSortableBox,
 * which turns long-press drags into grid index moves. It reports each step through onPreviewMove
 * and the final move through onMove. Image cards load a thumbnail URL built by appending a fixed
 * query parameter to remote URLs, and switch once to the original URL if the thumbnail fails. The
 * video blocks reuse the same four-column cell layout and show upload progress or failure overlays
 * from shared upload flags.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.utils.Uni
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import coil.compose.AsyncImage
import android.util.Log
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import coil.compose.AsyncImagePainter
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlin.Pair
import kotlin.Unit
import android.view.MotionEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/**
 * Draws the whole tab from caller-owned state. Only the sections keyed "other-0" and "other-1" are
 * shown, with "other-0" above the multi-video block and "other-1" below it. The upload flags are
 * shared by both video blocks, so uploadingVideoType decides which block shows them. Drag state
 * lives here and is handed to both image sections. Preview moves go to moveSection together with
 * the local copy, and committed moves go to relayVisualMove together with onSectionVisualMove.
 */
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
    // Chooses which list is shown (see below) and is forwarded as dragging. It is set only
    // through the onDragStateChange callbacks.
    val isDraggingSection = remember { mutableStateOf(false) }
    // Separate from isDraggingSection. It is only written by onAddTouchStateChange and only read
    // through canDragSort.
    val isDragSortActive = remember { mutableStateOf(false) }
    // The initial copy is built once through the top-level copyOtherSections overload. Each image
    // is rebuilt with copy() and placed in a new list, so reordering this copy does not reorder
    // the caller's imageList lists.
    val renderSections = remember { mutableStateOf(copyOtherSections(sections)) }
    // Re-syncs the copy whenever a new sections list arrives, except during a drag, where it would
    // undo the reorder the user is previewing. An update skipped mid-drag does not matter once the
    // drag ends, because renderedSections then reads sections directly.
    LaunchedEffect(sections) {
        if (!isDraggingSection.value) {
            renderSections.value = copyOtherSections(sections)
        }
    }
    // While a drag is running, the locally reordered copy is shown instead of the incoming sections
    val renderedSections = if (isDraggingSection.value && renderSections.value.isNotEmpty()) renderSections.value else sections

    // The white background fills the whole area behind the scrolling column, including below short
    // content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        // The column scrolls as one unit, so image grids and video blocks scroll together. Side
        // padding is 12dp on each edge, and there is no bottom padding because bottomSpace
        // supplies it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // When showConditionImg is false, the locked panel replaces all four blocks. The
            // trailing spacer below is still added.
            if (!showConditionImg) {
                OtherLockedPanel("其他照片已锁")
            } else {
                // A missing "other-0" key skips this section silently. The two callbacks that only
                // write local state are remembered without keys because the states they write
                // never change identity.
                sectionByKey(renderedSections, "other-0")?.let { other0 ->
                    OtherImageSection(
                        billId = billId,
                        section = other0,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        dragging = isDraggingSection.value,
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
                        onAddTouchStateChange = remember {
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
                        onDragStateChange = remember {
                            { dragging ->
                                isDraggingSection.value = dragging
                            }
                        },
                        onPreviewMove = remember(sections, other0) {
                            { dragging, hovered ->
                                moveSection(other0, renderSections, sections, dragging, hovered)
                            }
                        },
                        onMove = remember(onSectionVisualMove, other0) {
                            { dragging, hovered ->
                                relayVisualMove(other0, onSectionVisualMove, dragging, hovered)
                            }
                        }
                    )
                }
                // Type 2 marks an upload for this block, so a shared uploading or failed flag
                // shows here only when uploadingVideoType is 2. The progress value is passed as
                // is, but it is drawn only when uploading is true.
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
                // Same wiring as other-0. onPreviewMove and onMove are rebuilt when
                // sections or this section changes, so they never act on a stale list.
                sectionByKey(renderedSections, "other-1")?.let { other1 ->
                    OtherImageSection(
                        billId = billId,
                        section = other1,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        dragging = isDraggingSection.value,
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
                        onAddTouchStateChange = remember {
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
                        onDragStateChange = remember {
                            { dragging ->
                                isDraggingSection.value = dragging
                            }
                        },
                        onPreviewMove = remember(sections, other1) {
                            { dragging, hovered ->
                                moveSection(other1, renderSections, sections, dragging, hovered)
                            }
                        },
                        onMove = remember(onSectionVisualMove, other1) {
                            { dragging, hovered ->
                                relayVisualMove(other1, onSectionVisualMove, dragging, hovered)
                            }
                        }
                    )
                }

                // Type 3 routes the shared upload flags to the transfer video block. With
                // uploadingVideoType at its default of -1, neither video block shows progress or
                // failure.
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

            // bottomSpace is a plain Float read as dp. The default of 16 adds 16dp after the last
            // block, and it is added in the locked state too.
            Spacer(Modifier.height(bottomSpace.dp))
        }
    }
}

/**
 * Returns the first section with a matching key, or null when there is none. If keys repeat, only
 * the first match is ever rendered.
 */
private fun sectionByKey(
    sections: List<AlbumImageSection>,
    key: String
): AlbumImageSection? = sections.firstOrNull { it.key == key }

/**
 * Builds a new section object for each entry with its images copied. The other fields are reused
 * as they are, because they are values and not shared lists.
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

/**
 * Draws a fixed-size grey box with a centred message.
 */
@Composable
private fun OtherLockedBox(text: String) {
    // Padding comes before background, so of the 122dp height only the top 110dp is grey and the
    // bottom 12dp is a gap inside the box.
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

// Reorders the nodes of one section in the preview list only; the change is committed separately.
private fun otherPreviewMoveSectionNodes(
    sectionsState: MutableState<List<AlbumImageSection>>,
    sections: List<AlbumImageSection>,
    sectionKey: String,
    from: Int,
    to: Int
) {
    // A move onto the same index or from a negative index changes nothing, so it returns early
    // without writing state.
    if (from == to || from < 0 || to < 0) return
    // If no preview has been written yet, the incoming sections are the base, so the first move of
    // a drag works on the current caller order.
    val current = otherPreviewSections(sectionsState).ifEmpty { sections }
    // Only the section whose key matches is rebuilt. Every other section keeps its object
    // identity.
    otherSetPreviewSections(sectionsState, current.map { section ->
        if (section.key != sectionKey) {
            section
        } else {
            // Indices past the end of this section's nodes leave the section unchanged instead of
            // throwing from removeAt or add.
            if (from >= 0 && from < section.nodes.size && to >= 0 && to < section.nodes.size) {
                val mutable = section.nodes.toMutableList()
                // Remove then insert gives move semantics. For example, nodes [A,B,C,D] moved from
                // 0 to 2 become [B,C,D] after the remove and [B,C,A,D] after the insert, so A ends
                // at index 2.
                val moving = mutable.removeAt(from)
                mutable.add(to, moving)
                section.copy(nodes = mutable)
            } else {
                section
            }
        }
    })
}

/**
 * Behaves the same as sectionByKey: the first key match, or null.
 */
private fun otherSectionByKey(
    sections: List<AlbumImageSection>,
    key: String
): AlbumImageSection? {
    return sections.firstOrNull { it.key == key }
}

/**
 * Sorting is allowed only when every gate passes: it is enabled, there is no outside upload flag,
 * no drag is already running, and no node in any section is waiting or uploading.
 */
private fun otherCanDragSort(
    enabled: Boolean,
    uploading: Boolean,
    sections: List<AlbumImageSection>,
    getUploadState: (String, Int) -> AlbumUploadState,
    draggingState: MutableState<Boolean>
): Boolean {
    return enabled && !uploading && !otherIsDragging(draggingState) &&
        !otherHasUploading(sections, getUploadState)
}

private fun otherCommitMoveSectionNodes(
    onMoveSectionNode: (String, Int, Int) -> Unit,
    sectionKey: String,
    from: Int,
    to: Int
) {
    // Only identical or negative indices are filtered here. Upper bounds are left to the receiver
    // of onMoveSectionNode.
    if (from == to || from < 0 || to < 0) return
    onMoveSectionNode(sectionKey, from, to)
}


/**
 * These accessors read and write MutableState values, so a Compose reader of the same state
 * recomposes when a setter runs.
 */
private fun otherIsScrollBlocked(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun otherSetScrollBlocked(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun otherIsDragging(s: MutableState<Boolean>): Boolean {
    return s.value
}

private fun otherSetDragging(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun otherPreviewSections(s: MutableState<List<AlbumImageSection>>): List<AlbumImageSection> {
    return s.value
}

/**
 * These empty functions match the shapes of the callbacks above, so they can be passed where an
 * action must be supplied but nothing should happen.
 */
internal fun otherNoOpAction() { }

internal fun otherNoOpSecondAction() { }

internal fun otherNoOpNodeAction(key: String, index: Int) { }

internal fun otherNoOpSectionAction(key: String) { }

internal fun otherNoOpNodesMove(sectionKey: String, from: Int, to: Int) { }

internal fun otherNoOpIndexedSectionAction(sectionIndex: Int, sectionKey: String) { }

internal fun otherNoOpSectionSecondAction(key: String) { }

internal fun otherNoOpNodeSecondAction(key: String, sectionIndex: Int) { }

internal fun otherNoOpSectionThirdAction(key: String) { }

/**
 * Returns a new default AlbumUploadState on each call, so callers never share one instance between
 * nodes.
 */
internal fun otherDefaultUploadState(sectionKey: String, nodeIndexInSection: Int): AlbumUploadState {
                            return AlbumUploadState()
                        }

internal fun otherNoOpUploadResult(sectionKey: String, nodeIndexInSection: Int, success: Boolean, error: Throwable?) { }

/**
 * Adapts the shared dragging setter to a grid-specific callback. The explicit return of Unit only
 * matches the declared return type.
 */
internal fun otherFirstGridOnDraggingChange(draggingState: MutableState<Boolean>, dragging: Boolean): Unit {
                                                                            otherSetDragging(draggingState, dragging)
                                                                            return Unit
                                                                        }

/**
 * Same as the dragging adapter, but for the scroll-blocked flag.
 */
internal fun otherFirstGridOnScrollBlockedChange(scrollBlockedState: MutableState<Boolean>, blocked: Boolean): Unit {
                                                                            otherSetScrollBlocked(scrollBlockedState, blocked)
                                                                            return Unit
                                                                        }

/**
 * Binds a grid's section key to the preview reorder, so the grid only has to report from and to
 * indices.
 */
internal fun otherFirstGridOnPreviewMove(section: AlbumImageSection, previewSections: MutableState<List<AlbumImageSection>>, sections: List<AlbumImageSection>, from: Int, to: Int): Unit {
                                                                            otherPreviewMoveSectionNodes(previewSections, sections, section.key, from, to)
                                                                            return Unit
                                                                        }

/**
 * Binds a grid's section key to the committing callback, with the same identical-or-negative
 * filter applied.
 */
internal fun otherFirstGridOnCommitMove(section: AlbumImageSection, onNodesMove: (String, Int, Int) -> Unit, from: Int, to: Int): Unit {
                                                                            otherCommitMoveSectionNodes(onNodesMove, section.key, from, to)
                                                                            return Unit
                                                                        }

/**
 * The second-grid adapters repeat the first-grid ones exactly, so the two grids can be wired with
 * separate references.
 */
internal fun otherSecondGridOnDraggingChange(draggingState: MutableState<Boolean>, dragging: Boolean): Unit {
                                                                            otherSetDragging(draggingState, dragging)
                                                                            return Unit
                                                                        }

internal fun otherSecondGridOnScrollBlockedChange(scrollBlockedState: MutableState<Boolean>, blocked: Boolean): Unit {
                                                                            otherSetScrollBlocked(scrollBlockedState, blocked)
                                                                            return Unit
                                                                        }

internal fun otherSecondGridOnPreviewMove(section: AlbumImageSection, previewSections: MutableState<List<AlbumImageSection>>, sections: List<AlbumImageSection>, from: Int, to: Int): Unit {
                                                                            otherPreviewMoveSectionNodes(previewSections, sections, section.key, from, to)
                                                                            return Unit
                                                                        }

internal fun otherSecondGridOnCommitMove(section: AlbumImageSection, onNodesMove: (String, Int, Int) -> Unit, from: Int, to: Int): Unit {
                                                                            otherCommitMoveSectionNodes(onNodesMove, section.key, from, to)
                                                                            return Unit
                                                                        }

/**
 * Draws one keyed image section: a header with a count, then either an empty row or the sortable
 * grid. For the "other-0" section it also draws a full-width add bar. The caller decides whether
 * dragging is allowed; this function only forwards the flags and callbacks.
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
    // The focus manager is read here because the add bar's click handler runs outside composition.
    val manager = LocalFocusManager.current
    // Both flags are true only for "other-0". The first one drives the header actions and the
    // second one drives placeholder counting and the add bar.
    val isOtherSection = section.key == "other-0"
    val isPlaceholderSection = section.key == "other-0"
    // For "other-0" there is never an in-grid add card, because that section adds through the bar
    // below. Other sections show the add card while nodes.size is below max.
    val canAddMore = !isPlaceholderSection && section.nodes.size < section.max
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        // For "other-0" the count leaves out placeholder nodes. For example, 3 nodes with one
        // placeholder and a max of 9 show as "(2/9)". For other sections the count is the raw node
        // count.
        OtherSectionHeader(
            billId = billId,
            section = section,
            isActionSection = isOtherSection,
            displayCount = if (isPlaceholderSection) section.nodes.count { !it.otherIsPlaceholderNode() } else section.nodes.size,
            onShareTap = onShareTap,
            onDownloadTap = onDownloadTap
        )
        // The empty row appears only when there is nothing to show and nothing can be added. An
        // empty "other-0" always gets it, because canAddMore is false there.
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
        // The add bar is shown for "other-0" until nodes.size reaches max, and placeholder nodes
        // count toward that limit.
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
                        // The order matters: focus is cleared and the keyboard hidden before
                        // onAddItemsTap runs, so an open remark edit is closed before the add flow
                        // starts.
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
    // The focus manager is taken from the composition here and passed down, because the grid
    // content uses it inside click lambdas.
    val manager = LocalFocusManager.current
    // Adds 8dp above the grid and gives the content this constraints scope, so the content can
    // size cells from maxWidth.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(0.dp, 8.dp, 0.dp, 0.dp), propagateMinConstraints = false) {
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

// Lays out the section's image cards in a four-column grid and animates their positions while
// they are sorted. The card being dragged follows its target position without animation.
@Composable
private fun BoxWithConstraintsScope.AnimatedOtherSectionGrid(
    section: AlbumImageSection,
    hasLeadingCard: Boolean,
    editing: Boolean,
    showLabel: Boolean,
    showBadge: Boolean,
    dragEnabled: Boolean,
    focusManager: FocusManager,
    onSortChanged: (String, Int) -> Unit,
    onCardClick: (Boolean) -> Unit,
    onImageSelect: (String, Int) -> Boolean?,
    onUploadState: (String, Int) -> AlbumUploadState?,
    onRemark: (String, Int) -> Unit,
    onItemAction: (String, Int) -> Unit,
    onImageLongPress: (Boolean) -> Unit,
    onDragStart: (Int) -> Unit,
    onDragMove: (Int, Int) -> Unit,
    onDragEnd: (Int, Int) -> Unit,
    onImageMove: (String, Int, Int, Int) -> Unit,
    hasExtraHeight: Boolean
) {
    // The horizontal gap is 8dp and the vertical gap is 15dp. These same values must be passed to
    // OtherDragSortableBox, or drag steps would not line up with the drawn slots.
    val columnGap = 8.dp
    val rowGap = 15.dp
    // Four cells share the width minus three gaps. With maxWidth 344dp, cellWidth = (344 − 24) / 4
    // = 80dp.
    val cellWidth = (maxWidth - columnGap * 3f) / 4f
    // Cards are 3:4 of the cell width, plus 29dp when there is extra height. An 80dp cell gives
    // 60dp, or 89dp with the extra height.
    val cardHeight = (cellWidth * 0.75f) + if (hasExtraHeight) 29.dp else 0.dp
    // The leading add card takes a slot, so 5 nodes plus the card occupy 6 slots.
    val nodeCount = section.nodes.size + if (hasLeadingCard) 1 else 0
    // Rows are rounded up and at least 1. For example, 6 slots give (6 + 3) / 4 = 2 rows, and 0
    // slots still reserve one row.
    val rowCount = ((nodeCount + 3) / 4).coerceAtLeast(1)
    // The box height is fixed from the row count, because children are placed by offset and do not
    // size the box. Two 60dp rows give 60 × 2 + 15 = 135dp.
    val totalHeight = cardHeight * rowCount + rowGap * (rowCount - 1)
    // Holds the stable key of the card that should snap straight to its slot. Every other card
    // animates.
    val targetKey = remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(totalHeight),
        contentAlignment = Alignment.TopStart
    ) {
        // When present, the add card always sits at slot 0, and every node is shifted one slot to
        // the right.
        if (hasLeadingCard) {
            val slotPosition = otherGridPosition(
                index = 0,
                cellWidth = cellWidth,
                cellHeight = cardHeight,
                columnGap = columnGap,
                rowGap = rowGap
            )
            Box(
                modifier = Modifier
                    .offset(slotPosition.x, slotPosition.y)
                    .width(cellWidth),
                contentAlignment = Alignment.TopStart
            ) {
                AddOtherImageCard(
                    width = cellWidth,
                    onClick = onCardClick,
                    onOtherSpaceClick = {
                        if (!editing) {
                            // A tap outside the card while not editing clears focus and hides the
                            // keyboard first, then reports the section with index -1.
                            focusManager.clearFocus(true)
                            Uni.hideKeyboard()
                            onSortChanged(section.key, -1)
                        }
                    }
                )
            }
        }

        // Positions come from each node's list index, so a reorder of section.nodes moves cards to
        // new targets.
        section.nodes.forEachIndexed { index, node ->
            val stableKey = otherStableKey(node)
            // Keying by node, not by position, keeps each card's animation state with its image. A
            // moved card then animates from its old slot instead of jumping.
            key(stableKey) {
                // The node index is shifted by one when the add card leads. Node 0 then lands at
                // slot 1, which is column 1 of row 0.
                val targetPosition = otherGridPosition(
                    index = index + if (hasLeadingCard) 1 else 0,
                    cellWidth = cellWidth,
                    cellHeight = cardHeight,
                    columnGap = columnGap,
                    rowGap = rowGap
                )
                // Both axes animate over 300ms whenever a card's target slot changes.
                val animatedX by animateDpAsState(
                    targetValue = targetPosition.x,
                    animationSpec = tween(durationMillis = 300),
                    label = "OtherAlbumSortX"
                )
                val animatedY by animateDpAsState(
                    targetValue = targetPosition.y,
                    animationSpec = tween(durationMillis = 300),
                    label = "OtherAlbumSortY"
                )
                // The card named in targetKey uses the raw target. It does not lag behind while
                // its own drag offset is applied on top.
                val xPosition = if (targetKey.value == stableKey) targetPosition.x else animatedX
                val yPosition = if (targetKey.value == stableKey) targetPosition.y else animatedY

                // The index given here excludes the add card, and the offset value tells the drag
                // box how far the grid is shifted.
                OtherDragSortableBox(
                    modifier = Modifier
                        .offset(xPosition, yPosition)
                        .width(cellWidth),
                    dragEnabled = dragEnabled,
                    index = index,
                    itemCount = section.nodes.size,
                    offset = if (hasLeadingCard) 1 else 0,
                    itemWidth = cellWidth,
                    itemHeight = cardHeight,
                    columnGap = columnGap,
                    rowGap = rowGap,
                    onDragStart = onDragStart,
                    onDragMove = onDragMove,
                    onDragEnd = onDragEnd,
                    onRevealAction = { targetKey.value = stableKey },
                    onRevealActionEnd = {
                        if (targetKey.value == stableKey) targetKey.value = null
                    }
                ) { dragHandleModifier ->
                    OtherImageCell(
                        sectionKey = section.key,
                        hasExtraHeight = hasExtraHeight,
                        source = section.source,
                        sourceIndex = node.sourceIndex,
                        displayUri = otherImageUrl(node),
                        thumbnailUrl = otherThumbUrl(node),
                        remark = node.item.remarks,
                        isPlaceholder = otherIsPlaceholderNode(node),
                        showLabel = showLabel,
                        showBadge = showBadge,
                        editing = editing,
                        onImageSelect = onImageSelect(section.source, node.sourceIndex),
                        onUploadState = onUploadState(section.source, node.sourceIndex),
                        onRemark = onRemark,
                        onSortChanged = onSortChanged,
                        onImageLongPress = onImageLongPress,
                        onImageMove = onImageMove,
                        onItemAction = onItemAction,
                        dragHandleModifier = dragHandleModifier
                    )
                }
            }
        }
    }
}

// Header of an album section: a title row with an optional tip and share action, plus an
// optional row with the long-press hint and download action.
@Composable
private fun OtherSectionHeader(
    billId: Long,
    section: AlbumImageSection,
    isActionSection: Boolean,
    displayCount: Int,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit,
) {
    // Stacks the title row above an optional hint row, with 8dp above and 10dp below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.title_arr),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                )
                // Shows the title with a count out of max, for example "(2/9)". Long titles are
                // cut to one line with an ellipsis, because the row gives this text only its
                // weighted share.
                Text(
                    text = "${section.title} ($displayCount/${section.max})",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(15f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Surrounding whitespace is trimmed off the tip, and a tip that is empty after
                // trimming draws nothing.
                if (section.tip.trim().isNotEmpty()) {
                    Text(
                        text = "(${section.tip.trim()})",
                        modifier = Modifier.padding(start = 6.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(10f).sp,
                        maxLines = 1,
                    )
                }
            }

            // Share appears only for the action section and only when billId is not 0. The default
            // of 0 therefore hides it.
            if (billId != 0L && isActionSection) {
                OtherActionText(R.drawable.share_img, "分享其他照片", onShareTap)
            }
        }

        // The long-press hint is shown for the action section even when billId is 0. Download then
        // follows the same billId rule as share.
        if (isActionSection) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "* 长按照片可拖动排序",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(14f).sp,
                )
                if (billId != 0L) {
                    OtherActionText(R.drawable.download, "下载其他照片", onDownloadTap)
                }
            }
        }
    }
}

// Small action-text row and the image cell layout with its optional remark field.
@Composable
private fun OtherActionText(
    icon: Int,
    text: String,
    onClick: () -> Unit,
) {
    // The whole row is one click target, so tapping the icon or the text both call onClick.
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
 * Stacks the image card above an optional remark field. The remark field reports edits with the
 * node's sourceIndex.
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
        if (showRemarks) {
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

/**
 * Draws one 4:3 image or placeholder card with upload, selection and failure overlays. It also
 * decides what a tap does from the mode flags and the upload status.
 */
@Composable
private fun OtherImageCard(
    sectionKey: String,
    source: String,
    sourceIndex: Int,
    imageUrl: String,
    thumbUrl: String,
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
    dragHandleModifier: Modifier
) {
    // Read during composition so the click lambda can clear focus.
    val focusManager = LocalFocusManager.current
    // A blank thumbnail falls back to the full URL. For local paths the thumbnail equals the full
    // URL anyway.
    val targetUrl = thumbUrl.ifBlank { imageUrl }
    // Set when the thumbnail fails, so the original image is loaded instead
    var loadOriginalFallback by remember(imageUrl, targetUrl) { mutableStateOf(false) }
    // The fallback flag is remembered against both URLs, so a new image starts on its thumbnail
    // again. Once the flag is set, the full URL is loaded.
    val displayImageUrl = if (loadOriginalFallback) imageUrl else targetUrl
    // dragHandleModifier is applied before clickable, so the long-press drag and the tap share
    // this box. Placeholders get square corners and no grey fill.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (isPlaceholder) 0.dp else 4.dp))
            .background(if (isPlaceholder) Color.Transparent else colorResource(R.color.color_F0F0F0))
            .then(dragHandleModifier)
            .clickable(
                onClick = {
                    if (dragging) {
                        // A tap that ends a drag gesture is ignored.
                        return@clickable
                    }
                    focusManager.clearFocus(true)
                    if (isPlaceholder) {
                        if (isDeleteMode || !canModifyCurrentTab) {
                            // Placeholders cannot be chosen in delete mode or when this tab is
                            // read-only.
                            return@clickable
                        }
                        // Placeholders report the section key and index, unlike real images, which
                        // report source.
                        onChooseImageTap(sectionKey, sourceIndex)
                    } else if (isDeleteMode) {
                        if (!canModifyCurrentTab) {
                            return@clickable
                        }
                        // In delete mode, a node still waiting or uploading cannot be toggled.
                        // Selection starts only after its upload settles.
                        if (uploadState.status == "waiting" || uploadState.status == "uploading") {
                            return@clickable
                        }
                        // In delete mode this tap toggles selection, using the same callback as
                        // preview in normal mode.
                        onImageTap(source, sourceIndex)
                    } else {
                        // In normal mode any real image is tapped through, whatever its upload
                        // status.
                        onImageTap(source, sourceIndex)
                    }
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Placeholders show the upload artwork and never load a remote image.
        if (isPlaceholder) {
            Image(
                painter = painterResource(R.drawable.upload_add),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else if (imageUrl.isNotBlank()) {
            // The load is gated on the full URL, not on the displayed one. A node with a blank URL
            // that is not a placeholder draws only the grey background.
            AsyncImage(
                model = displayImageUrl,
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onSuccess = {
                    onImageLoadStateChange(source, sourceIndex, true, null)
                },
                onError = {
                    if (targetUrl.isNotBlank() && !loadOriginalFallback && targetUrl != imageUrl) {
                        // If the thumbnail fails, the error is not reported yet. The flag switches
                        // the model to the full URL. If the full URL then fails, the flag is
                        // already set, so the failure is reported with its throwable.
                        loadOriginalFallback = true
                        return@AsyncImage
                    }
                    onImageLoadStateChange(source, sourceIndex, false, it.result.throwable)
                }
            )
        }
        // The progress mask covers the image only while the status is waiting or uploading.
        // Placeholders never get it.
        if (!isPlaceholder && uploadState.status in setOf("waiting", "uploading")) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = otherMaskOpacity(uploadState))),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = uploadState.percentText,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(12f).sp
                )
            }
        }
        // The selection badge appears only in delete mode on an editable tab. Its own click
        // toggles selection, with no upload-status check.
        if (isDeleteMode && canModifyCurrentTab) {
            Image(
                painter = painterResource(if (selected) R.drawable.select else R.drawable.unselect),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 6.dp)
                    .size(20.dp)
                    .clickable(onClick = { onImageTap(source, sourceIndex) })
            )
        }
        // Later children of the Box draw on top. This full-size retry overlay therefore covers the
        // image and the badge and takes their taps, and it retries by section key.
        if (!isPlaceholder && (uploadState.status == "loaderr" || uploadState.status == "uperr")) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable { onUploadRetryTap(sectionKey) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The message is "加载失败" for "loaderr" and "上传失败" for "uperr". Both share the
                // "点击重试" line below.
                Text(
                    text = if (uploadState.status == "loaderr") "加载失败" else "上传失败",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp
                )
                Text(
                    text = "点击重试",
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
}

/**
 * These two helpers let onThumbError read and set the fallback flag the caller owns.
 */
private fun readThumbFallback(state: MutableState<Boolean>): Boolean = state.value

private fun setThumbFallback(
  state: MutableState<Boolean>,
  value: Boolean
) {
  state.value = value
}

/**
 * Resolves one tap on an image card in a fixed order: locked, then pending confirmation, then
 * blocked condition upload, then the action.
 */
fun onImageCardAction(
  locked: Boolean,
  isFocused: Boolean,
  titleConfirmed: Boolean,
  remarkConfirmed: Boolean,
  focusManager: FocusManager,
  onTitleConfirm: (String, Int) -> Unit,
  section: String,
  itemId: Int,
  action: String,
  normalizedUploadState: AlbumUploadState,
  onImageAction: (String, Int) -> Unit
) {
  // A locked card ignores every tap, including focus handling.
  if (locked) return

  // While focused with a title or remark still unconfirmed, the tap only confirms. It clears
  // focus, hides the keyboard and calls onTitleConfirm, and it does not run the action.
  if (isFocused && (!titleConfirmed || !remarkConfirmed)) {
    focusManager.clearFocus(true)
    Uni.hideKeyboard()
    onTitleConfirm(section, itemId)
    return
  }

  // Reaching this line means either focus is off or both values are confirmed. The test below
  // therefore fires only when focus is off and something is still unconfirmed.
  val allConfirmed = titleConfirmed && remarkConfirmed
  // That case blocks the "condition" action while the status is in one of the four pending or
  // failed states. Any other action, or any other status, falls through.
  if (action == "condition" && !isFocused && !allConfirmed &&
    normalizedUploadState.status in setOf("waiting", "uploading", "loaderr", "uperr")
  ) {
    return
  }
  // Runs the action with its name and item id.
  onImageAction(action, itemId)
}

/**
 * Reports a successful thumbnail load. The success state is not read, because only the item
 * identity is forwarded.
 */
fun onThumbSuccess(
  itemSection: String,
  itemId: Int,
  onThumbLoadResult: (String, Int, Boolean, Throwable?) -> Unit,
  @Suppress("UNUSED_PARAMETER") state: AsyncImagePainter.State.Success
) {
  onThumbLoadResult(itemSection, itemId, true, null)
}

fun onThumbError(
  itemSection: String,
  itemId: Int,
  onThumbLoadResult: (String, Int, Boolean, Throwable?) -> Unit,
  thumbUrl: String,
  originalUrl: String,
  usingOriginalFallback: MutableState<Boolean>,
  state: AsyncImagePainter.State.Error
) {
  // A failed thumbnail switches to the original image once before the failure is reported.
  val canFallback = !readThumbFallback(usingOriginalFallback) && thumbUrl != originalUrl
  // On the first thumbnail failure, the failure is logged with its throwable under the
  // "AlbumUpload" tag and the fallback flag is set. The caller then retries with the original URL,
  // and no failure is reported.
  if (canFallback) {
    Log.w(
      "AlbumUpload",
      "ITEM_THUMB_FALLBACK item=$itemSection:$itemId thumbUrl=$thumbUrl originalUrl=$originalUrl",
      state.result.throwable
    )
    setThumbFallback(usingOriginalFallback, true)
  } else {
    // This branch is reached when the fallback was already used or the two URLs are equal. The
    // failure is then reported with the throwable.
    onThumbLoadResult(itemSection, itemId, false, state.result.throwable)
  }
}

/**
 * Forwards a section and id to a two-argument callback unchanged.
 */
fun onStringIntClick(
  onClick: (String, Int) -> Unit,
  section: String,
  itemId: Int
) {
  onClick(section, itemId)
}

/**
 * Forwards a section to a one-argument callback unchanged.
 */
fun onStringClick(
  onClick: (String) -> Unit,
  section: String
) {
  onClick(section)
}

/**
 * Draws a single-line remark input of at most 12 characters on a rounded grey strip, with a hint
 * when it is empty.
 */
@Composable
private fun OtherRemarkField(
  value: String,
  enabled: Boolean,
  onValueChange: (String) -> Unit
) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 5.dp)
      .height(24.dp)
      .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(3.dp)),
    contentAlignment = Alignment.CenterStart
  ) {
    // Both the shown value and every reported value are cut to 12 characters. Longer text from the
    // caller never appears in full.
    BasicTextField(
      value = value.take(12),
      onValueChange = { input ->
        onValueChange(input.take(12))
        if (input.length >= 12) {
          Uni.showToast("最多12个字备注")
        }
      },
      modifier = Modifier
        .fillMaxSize()
        .padding(start = 6.dp, end = 6.dp),
      enabled = enabled,
      textStyle = TextStyle(
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(12f).sp,
        lineHeight = getDisplayService().getFontSize(14f).sp
      ),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
      singleLine = true,
      decorationBox = { innerTextField ->
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.CenterStart
        ) {
          // The hint is drawn under the inner field while the value is blank. Whitespace-only
          // remarks therefore still show it.
          if (value.isBlank()) {
            Text(
              text = "照片备注",
              color = colorResource(R.color.color_A9A9A9),
              fontSize = getDisplayService().getFontSize(12f).sp,
              lineHeight = getDisplayService().getFontSize(14f).sp
            )
          }
          innerTextField()
        }
      }
    )
  }
}

/**
 * Returns a height in dp units as a Float: rows multiplied by the square photo width, with no row
 * gaps added. The width comes from the landscape screen width reported by displayService.
 */
private fun OtherPhotoSectionHeight(
    realItemCount: Int,
    columnCount: Int = 5,
    gap: Dp = 5.dp,
    paddingHorizontal: Dp = 5.dp * 2,
    hasButton: Boolean = true
): Float {
    val screenWidth = displayService.getScreenWidth(lockLandscape = true).dp
    // With a 375dp width and the defaults, photoWidth = (375 − 10 − 4 × 5) / 5 = 69dp.
    val photoWidth = (screenWidth - paddingHorizontal - gap * (columnCount - 1)) / columnCount
    // Rounded-up row count for the items plus the optional add button
    val rows = (realItemCount + (if (hasButton) 1 else 0) + columnCount - 1) / columnCount
    return rows * photoWidth.value
}


@Composable
private fun OtherPhotoSection(
    displayImages: List<String>,
    isAuthorized: Boolean,
    isLockedByScreenshot: Boolean,
    onPickImages: () -> Unit,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
) {
    // The card height is computed from the image count alone, with the default add button counted.
    SectionCard(
        title = AlbumTabType.Other.label,
        height = OtherPhotoSectionHeight(displayImages.size),
    ){
        // Without authorization, the locked panel replaces the grid.
        if (!isAuthorized) {
            OtherLockedPanel("解锁所有照片及内容")
        } else {
            // An extra cell with index displayImages.size is added unless screenshot-locked.
            // Naming itemCount selects the private grid overload with 2dp spacing.
            FourColumnGrid(
                itemCount = displayImages.size + if (isLockedByScreenshot) 0 else 1
            ) { index, cellWidth ->
                AlbumGridImageCell(
                    index = index,
                    cellWidth = cellWidth,
                    rawImages = displayImages,
                    isLockedByScreenshot = isLockedByScreenshot,
                    onPickImages = onPickImages,
                    onPreview = onPreview,
                    onDelete = {
                        onDelete(index)
                    }
                )
            }
        }
    }
}

/**
 * Draws the lock icon above a grey message, centred in a column.
 */
@Composable
private fun OtherLockedPanel(text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.7f),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            modifier = Modifier.size(50.dp),
            painter = painterResource(R.drawable.lock),
            contentDescription = null
        )
        Text(
            modifier = Modifier.padding(top = 10.dp),
            text = text,
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shows exactly one video cell. A blank URL gives the add tag, and a set URL gives the
 * "__transfer__0" tag.
 */
@Composable
private fun OtherSingleVideoSection(
    title: String,
    tip: String,
    desc: String,
    videoUrl: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit
) {
    OtherVideoSectionFrame(
        title = title,
        tip = tip,
        desc = desc,
        topPadding = 10.dp,
    ) {
        // A single item in the four-column grid takes the first quarter of the width. The other
        // three slots are spacers.
        FourColumnGrid(itemCount = 1) { _, _ ->
            OtherVideoCard(
                videoUrl = videoUrl,
                tag = if (videoUrl.isBlank()) "__transfer_add__" else "__transfer__${0}",
                uploading = uploading,
                uploadFailed = uploadFailed,
                uploadProgress = uploadProgress,
                onVideoTap = onVideoTap
            )
        }
    }
}


/**
 * Lists up to three videos, with a leading add cell while there are fewer than three.
 */
@Composable
private fun OtherMultiVideoSection(
    title: String,
    tip: String,
    desc: String,
    videos: List<AlbumVideoItem>,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit
) {
    OtherVideoSectionFrame(
        title = title,
        tip = tip,
        desc = desc,
    ) {
        val displayList = mutableListOf<Pair<String, String>>()
        // The add cell comes first and has a blank URL, so it draws as the upload artwork.
        if (videos.size < 3) {
            displayList += "__other_add__" to ""
        }
        // Tags carry the list position. For example, 2 videos give ["__other_add__", "__other__0",
        // "__other__1"], and 3 videos drop the add entry.
        videos.forEachIndexed { i, video ->
            displayList += "__other__$i" to video.url
        }

        FourColumnGrid(itemCount = displayList.size) { index, _ ->
            val (tag, url) = displayList[index]
            // Upload overlays apply only to non-blank URLs that are not remote, so uploaded videos
            // and the add cell never show progress or failure.
            OtherVideoCard(
                videoUrl = url,
                tag = tag,
                uploading = uploading && url.isNotBlank() && !url.otherIsRemoteUrl(),
                uploadFailed = uploadFailed && url.isNotBlank() && !url.otherIsRemoteUrl(),
                uploadProgress = uploadProgress,
                onVideoTap = onVideoTap,
            )
        }
    }
}

// Frame for a video section: a title row with an optional tip, a description line and a slot
// for grid content.
@Composable
private fun OtherVideoSectionFrame(
    title: String,
    tip: String,
    desc: String,
    tipFontSize: Float = 10f,
    gridContent: @Composable () -> Unit
) {
    // Column with a title row, a description line and a slot 10dp below for the grid. It is padded
    // 8dp above and 14dp below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 6.dp),
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(id = R.color.color_333333)
            )
            // A tip that is blank after trimming draws nothing. A set tip is shown trimmed and in
            // parentheses, at tipFontSize.
            if (tip.trim().isNotEmpty()) {
                Text(
                    text = "(${tip.trim()})",
                    modifier = Modifier.padding(start = 6.dp),
                    fontSize = getDisplayService().getFontSize(tipFontSize).sp,
                    color = colorResource(id = R.color.color_8B8B8B)
                )
            }
        }

        // The description always takes a line, even when it is an empty string.
        Text(
            text = desc,
            modifier = Modifier.fillMaxWidth(),
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = colorResource(id = R.color.color_606060),
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(14f).sp
        )

        Box(
            modifier = Modifier.padding(top = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The slot receives no parameters. Callers build their own grid inside it.
            gridContent()
        }
    }
}

/** 与图片同款：空槽显示上传框；播放封面点击整卡触发播放，上传中显示进度。 */
@Composable
private fun OtherVideoCard(
    videoUrl: String,
    token: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit,
) {
    // A blank URL marks the add slot. It gets square corners, no fill and the upload artwork.
    val empty = videoUrl.isBlank()
    // Taps are disabled while uploading. Otherwise the whole card reports its tag, not the URL.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (empty) 0.dp else 4.dp))
            .background(if (empty) Color.Transparent else colorResource(id = R.color.color_F0F0F0))
            .clickable(enabled = !uploading) { onVideoTap(token) },
        contentAlignment = Alignment.Center,
    ) {
        if (empty) {
            Image(
                painter = painterResource(id = R.drawable.upload_add),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // Remote URLs get the snapshot query appended to show a frame. Local paths are passed
            // through unchanged.
            AsyncImage(
                model = otherVideoCover(videoUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(id = R.drawable.empty),
                error = painterResource(id = R.drawable.empty),
                fallback = painterResource(id = R.drawable.empty),
                contentScale = ContentScale.Crop,
            )
            // The play icon is hidden while an overlay is shown, so it never sits under the
            // progress or failure text.
            if (!uploading && !uploadFailed) {
                Image(
                    painter = painterResource(id = R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                )
            }
        }
        // Progress is clamped for display. For example, 130 shows as 100% and -5 as 0%.
        if (uploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "${uploadProgress.coerceIn(0, 100)}%",
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        } else if (uploadFailed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "上传失败\n点击重试",
                    color = colorResource(id = R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = displayService.getFontSize(14f).sp
                )
            }
        }
    }
}

/**
 * Calls the given callback with the string.
 */
fun invokeOtherVideoCardCallback(function: (String) -> Unit, s: String) {
    function(s)
}

/**
 * Draws a 4:3 add card that reports touch down and touch up separately from the click.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun AddOtherImageCard(
    width: Dp,
    onTouchStateChange: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    // Reports the pressed state without consuming the event, so clickable still gets it.
    val touchHandler = remember(onTouchStateChange) {
        { event: MotionEvent ->
            when (event.actionMasked) {
                // A press reports true. Release and cancel both report false, so a gesture that is
                // taken over still resets the state.
                MotionEvent.ACTION_DOWN -> onTouchStateChange(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchStateChange(false)
            }
            // Returning false leaves the event unconsumed.
            false
        }
    }

    Box(
        modifier = Modifier
            .width(width)
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(0.dp))
            .pointerInteropFilter(onTouchEvent = touchHandler)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.upload_add),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Shows the "暂无图片" text beside an 80dp image in a 100dp row.
 */
@Composable
private fun EmptyOtherRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = "暂无图片",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp
        )
        Image(
            painter = painterResource(R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier.size(80.dp)
        )
    }
}

/**
 * Lays out itemCount cells in rows of four with 2dp gaps, padding the last row with spacers. Zero
 * items give zero rows.
 */
@Composable
private fun FourColumnGrid(
    itemCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable (columnIndex: Int, cellWidth: Dp) -> Unit
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val spacing = 2.dp
        val columns = 4
        // With maxWidth 344dp, cellWidth = (344 − 6) / 4 = 84.5dp.
        val cellWidth = (maxWidth - spacing * (columns - 1)) / columns
        val rows = (itemCount + columns - 1) / columns

        Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
            repeat(rows) { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    repeat(columns) { col ->
                        val index = row * columns + col
                        if (index < itemCount) {
                            content(index, cellWidth)
                        } else {
                            // Spacers keep the cells of a short last row at the same width as full
                            // rows.
                            Spacer(Modifier.width(cellWidth))
                        }
                    }
                }
            }
        }
    }
}

// Lays out `count` cells in rows of four; the last row is padded with spacers.
@Composable
fun FourColumnGrid(
    count: Int,
    content: @Composable (index: Int, cellWidth: Dp) -> Unit
) {
    // Unlike the private overload, each cell is wrapped in a fixed-width box, and both gaps are
    // 8dp.
    BoxWithConstraints {
        val hGap = 8.dp
        // With maxWidth 344dp, cellWidth = (344 − 24) / 4 = 80dp.
        val cellWidth = (maxWidth - hGap * 3) / 4

        Column(
            modifier=Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(hGap)
        ) {
            // Rows are rounded up. For example, 5 items give 2 rows, the second holding one cell
            // and three spacers.
            val rowCount = (count + 3) / 4
            for (row in 0 until rowCount) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(hGap),
                    verticalAlignment = Alignment.Top
                ) {
                    for (column in 0 until 4) {
                        val index = row * 4 + column
                        if (index < count) {
                            Box(
                                modifier = Modifier.width(cellWidth),
                                contentAlignment = Alignment.TopStart
                            ) {
                                content(index, cellWidth)
                            }
                        } else {
                            Spacer(modifier = Modifier.width(cellWidth))
                        }
                    }
                }
            }

        }

    }
}

// A grid cell that can be dragged after a long press to reorder items in a
// four-column grid; moves are previewed while dragging and committed on release.
@Composable
private fun OtherDragSortableBox(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    index: Int,
    itemCount: Int,
    gridOffset: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    columnGap: Dp,
    rowGap: Dp,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onDragStart: () -> Unit,
    onDragStop: () -> Unit,
    content: @Composable (Modifier) -> Unit
) {
    // Converts dp cell steps to pixels, because drag deltas arrive in pixels.
    val density = LocalDensity.current
    // The gesture coroutine restarts only on its keys. These updated states let it read the
    // current index and callbacks after recompositions.
    val latestIndex by rememberUpdatedState(index)
    val latestOnDragStateChange by rememberUpdatedState(onDragStateChange)
    val latestOnPreviewMove by rememberUpdatedState(onPreviewMove)
    val latestOnMove by rememberUpdatedState(onMove)
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDragStop by rememberUpdatedState(onDragStop)
    // Offset of the finger from the card's current slot. It is rebased whenever the card changes
    // slot.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // Both indices are -1 when idle. The start index stays fixed for the whole drag, while the
    // current index follows each preview move.
    var dragStartIndex by remember { mutableStateOf(-1) }
    var dragCurrentIndex by remember { mutableStateOf(-1) }
    var isDragging by remember { mutableStateOf(false) }
    // One step is a cell plus its gap. For example, an 80dp cell and an 8dp gap at density 2 give
    // 176px.
    val stepX = with(density) { (cellWidth + columnGap).toPx() }
    val stepY = with(density) { (cellHeight + rowGap).toPx() }
    val dragModifier =
        if (enabled) {
            // Detection restarts when the grid size, steps or leading offset change, so those
            // values are never stale inside the gesture.
            Modifier.pointerInput(itemCount, stepX, stepY, gridOffset) {
                // Dragging begins only after a long press. The start handler vibrates and records
                // the index before calling the start callbacks.
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        Uni.vibrateShort()
                        dragStartIndex = latestIndex
                        dragCurrentIndex = latestIndex
                        dragOffset = Offset.Zero
                        isDragging = true
                        latestOnDragStart()
                        latestOnDragStateChange(true)
                    },
                    onDragEnd = {
                        val startIndex = dragStartIndex
                        val targetIndex = dragCurrentIndex
                        dragOffset = Offset.Zero
                        dragStartIndex = -1
                        dragCurrentIndex = -1
                        isDragging = false
                        latestOnDragStop()
                        latestOnDragStateChange(false)
                        if (
                            startIndex in 0 until itemCount &&
                            targetIndex in 0 until itemCount &&
                            startIndex != targetIndex
                        ) {
                            // Only the net move is committed, once, from the original index to the
                            // last previewed one. Intermediate steps were preview only.
                            latestOnMove(startIndex, targetIndex)
                        }
                    },
                    onDragCancel = {
                        val startIndex = dragStartIndex
                        val targetIndex = dragCurrentIndex
                        if (startIndex in 0 until itemCount) {
                            val cancelTargetIndex = targetIndex
                            if (
                                cancelTargetIndex in 0 until itemCount &&
                                startIndex != cancelTargetIndex
                            ) {
                                // A cancel undoes the preview by moving the card from its current
                                // index back to the start, and commits nothing.
                                latestOnPreviewMove(cancelTargetIndex, startIndex)
                            }
                        }
                        dragOffset = Offset.Zero
                        dragStartIndex = -1
                        dragCurrentIndex = -1
                        isDragging = false
                        latestOnDragStop()
                        latestOnDragStateChange(false)
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffset += dragAmount
                        val currentIndex = dragCurrentIndex
                        if (currentIndex !in 0 until itemCount) {
                            // A drag with no valid current index is ignored. Otherwise the offset
                            // is rounded to whole steps, rows count as four indices, and the
                            // target is clamped to the list.
                            return@detectDragGesturesAfterLongPress
                        }
                        val deltaColumns = (dragOffset.x / stepX).roundToInt()
                        val deltaRows = (dragOffset.y / stepY).roundToInt()
                        // The grid has four columns per row.
                        val targetIndex =
                            (currentIndex + deltaColumns + deltaRows * 4).coerceIn(0, itemCount - 1)
                        if (targetIndex == currentIndex) {
                            // On a slot change, the offset is rebased on the new slot. With 100px
                            // by 120px steps, a grid offset of 1 and an offset of (160, 50) from
                            // index 1, the target is 3. Slot 2 becomes slot 4, and the offset
                            // becomes (360, -70), which keeps the card under the finger.
                            return@detectDragGesturesAfterLongPress
                        }
                        val fromSlot = gridOffset + currentIndex
                        val toSlot = gridOffset + targetIndex
                        val fromColumn = fromSlot % 4
                        val fromRow = fromSlot / 4
                        val toColumn = toSlot % 4
                        val toRow = toSlot / 4
                        dragOffset -=
                            Offset(
                                x = (toColumn - fromColumn) * stepX,
                                y = (toRow - fromRow) * stepY,
                            )
                        latestOnPreviewMove(currentIndex, targetIndex)
                        dragCurrentIndex = targetIndex
                    },
                )
            }
        } else {
            Modifier
        }
    // The offset lambda reads state during placement, so moving the card does not recompose its
    // content.
    Box(
        modifier =
            modifier
                .offset {
                    IntOffset(dragOffset.x.roundToInt(), dragOffset.y.roundToInt())
                }
                .graphicsLayer {
                    // The dragged card is drawn 5% larger and raised to z 2 above its neighbours.
                    val scale = if (isDragging) 1.05f else 1f
                    scaleX = scale
                    scaleY = scale
                }
                .zIndex(if (isDragging) 2f else 0f),
        contentAlignment = Alignment.TopStart,
    ) {
        // The gesture modifier goes to the content, so the inner card receives the long press
        // while this outer box moves it.
        content(dragModifier)
    }
}

/**
 * Reads the state during placement and rounds to whole pixels.
 */
private fun Modifier.albumOtherImageOffset(dragOffsetState: MutableState<Offset>): Modifier = offset {
    IntOffset(
        x = dragOffsetState.value.x.roundToInt(),
        y = dragOffsetState.value.y.roundToInt()
    )
}

/**
 * Drops alpha to 0.95 while the flag is set and restores it to 1 otherwise.
 */
private fun Modifier.albumOtherImageAlpha(isDraggingState: MutableState<Boolean>): Modifier = graphicsLayer {
    alpha = if (isDraggingState.value) 0.95f else 1f
}

/**
 * Maps a slot index to its top-left corner. For example, index 5 with an 80dp cell, 60dp height
 * and 8dp/15dp gaps is column 1, row 1, at (88, 75).
 */
private fun otherGridPosition(index: Int, cellWidth: Dp, cellHeight: Dp, columnGap: Dp, rowGap: Dp): OtherGridCellPosition {
    val column = index % ALBUM_OTHER_COLUMN_COUNT
    val row = index / ALBUM_OTHER_COLUMN_COUNT
    return OtherGridCellPosition(
        x = (cellWidth + columnGap) * column,
        y = (cellHeight + rowGap) * row
    )
}

/**
 * Builds a new node list for each section, so reordering it leaves the original lists unchanged.
 * The nodes themselves are shared.
 */
private fun List<AlbumImageSection>.copyOtherSections(): List<AlbumImageSection> = map { section ->

    section.copy(nodes = section.nodes.toList())
}

/**
 * True as soon as any node in any section reports waiting or uploading. An empty list gives false.
 */
private fun List<AlbumImageSection>.otherHasUploading(

    getUploadState: (String, Int) -> AlbumUploadState

): Boolean = any { section ->

    section.nodes.any { node ->

        getUploadState(section.source, node.sourceIndex).status in setOf(

            "waiting",

            "uploading"

        )

    }

}

/**
 * Trimmed so that surrounding spaces do not defeat the blank checks and prefix checks.
 */
private fun AlbumImageNode.otherImageUrl(): String = item.url.trim()

private fun AlbumImageNode.otherThumbUrl(): String = otherImageThumb(otherImageUrl())

/**
 * A node counts as a placeholder when its trimmed URL starts with the placeholder prefix.
 */
private fun AlbumImageNode.otherIsPlaceholderNode(): Boolean = otherImageUrl().startsWith("https://placeholder/")

/**
 * Combines index, raw URL and sort index. Changing any of the three gives the card a new identity
 * and a fresh animation.
 */
private fun AlbumImageNode.otherStableKey(): String = "${sourceIndex}_${item.url}_${item.sortIndex}"

// Fully uploaded images get the lightest mask; progress is clamped to keep the mask visible.
private fun AlbumUploadState.otherMaskOpacity(): Float = (1f - progress).coerceIn(0.4f, 0.9f)

// Appends the OSS thumbnail style to remote URLs, keeping local paths untouched.
private fun otherImageThumb(url: String): String {

    // A blank URL gives an empty string, and callers then treat the thumbnail as missing.
    if (url.isBlank()) return ""

    // Local paths are returned as is, so the thumbnail and the original are equal for them.
    if (!url.otherIsRemoteUrl()) return url

    // The separator depends on whether a query already exists. A URL with "?" gets the "&" form,
    // and one without gets the "?" form.
    return if (url.contains("?")) {
        "$url${ALBUM_IMAGE_THUMB}"
    } else {
        "$url${ALBUM_IMAGE_THUMB_SUFFIX}"
    }
}

// Appends the OSS video snapshot process to remote URLs, keeping local paths untouched.
private fun otherVideoCover(url: String): String {

    // A blank URL gives an empty model.
    if (url.isBlank()) return ""

    // Local paths pass through unchanged, so local videos go to the image loader as they are.
    if (!url.otherIsRemoteUrl()) return url

    // Same separator rule as for thumbnails: "&" after an existing query, "?" otherwise.
    return if (url.contains("?")) {
        "$url${ALBUM_VIDEO_COVER}"
    } else {
        "$url${ALBUM_VIDEO_COVER_SUFFIX}"
    }
}

/**
 * Only the http and https prefixes count as remote. Any other string is treated as local.
 */
private fun String.otherIsRemoteUrl(): Boolean = startsWith("https://") || startsWith("http://")

/**
 * otherGridPosition uses this count, while the drag math writes 4 directly. The two must stay
 * equal.
 */
private const val ALBUM_OTHER_COLUMN_COUNT = 4

/**
 * Appended when the URL already has a query.
 */
private const val ALBUM_IMAGE_THUMB = "&x-oss-process=style/suoluetu-sm"

/**
 * Appended when the URL has no query yet. It matches the ampersand form except for the separator.
 */
private const val ALBUM_IMAGE_THUMB_SUFFIX = "?x-oss-process=style/suoluetu-sm"

/**
 * Appended to remote video URLs that already have a query.
 */
private const val ALBUM_VIDEO_COVER = "&x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"

/**
 * Appended to remote video URLs without a query.
 */
private const val ALBUM_VIDEO_COVER_SUFFIX = "?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
