/*
 * Renders the certificate tab of an album page: a locked panel, or a header and image grid for
 * each section followed by a single video slot. Cert keeps a render copy of the incoming sections
 * and refreshes it from the caller only while no drag is running. That lets a long-press drag
 * reorder nodes in the copy (preview moves) and report one final from/to pair to the caller when
 * the drag ends. CertDragSortableBox turns finger travel into grid index steps over four columns.
 * It calls the preview move on each slot change, the commit move on drag end and a reverse preview
 * move on cancel. Helpers build thumbnail and video cover URLs by appending a fixed processing
 * query to http(s) URLs, and pick between thumbnail and full image when a load fails.
 */
package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import cn.valrorio.common.services.getDisplayService
import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.displayService
import android.util.Log
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import cn.valrorio.common.utils.Uni
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density

// Certificate block of an album page: lays out the locked notice or the image sections
// with the video panel, and keeps a render copy of the sections that drag sorting can update.
// Declared elsewhere in this package:
// fun canDragSort(canModifyCurrentTab: Boolean, isDeleteMode: Boolean, sections: List<AlbumImageSection>, getUploadState: (String, Int) -> AlbumUploadState): Boolean
// fun sectionMove(section: AlbumImageSection, state: MutableState<List<AlbumImageSection>>, sections: List<AlbumImageSection>, from: Int, to: Int): Unit
// fun sectionVisualMove(section: AlbumImageSection, onSectionVisualMove: (String, Int, Int) -> Unit, from: Int, to: Int): Unit
// @Composable fun CertImageSection(billId: Long, section: AlbumImageSection, isDeleteMode: Boolean, canModifyCurrentTab: Boolean, isDragging: Boolean, canDrag: Boolean, onShareTap: () -> Unit, onDownloadTap: () -> Unit, onChooseImageTap: (String) -> Unit, onImageTap: (String, Int) -> Unit, onUploadRetryTap: () -> Unit, isSelected: (String, Int) -> Boolean, getUploadState: (String, Int) -> AlbumUploadState, onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit, onDraggingChange: (Boolean) -> Unit, onSectionMove: (Int, Int) -> Unit, onVisualMove: (Int, Int) -> Unit)
// @Composable fun CertLockedPanel(title: String)
// @Composable fun CertVideoSection(title: String, subtitle: String, certificatesVideo: String, uploading: Boolean, videoUploadFailed: Boolean, uploadProgress: Int, onVideoTap: (String) -> Unit)
@Composable
fun Cert(
    billId: Long = 0L,
    showCertificatesImg: Boolean = true,
    sections: List<AlbumImageSection> = emptyList(),
    uploadToken: String = "",
    certificatesVideo: String = "",
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    bottomSpace: Float = 16f,
    uploading: Boolean = false,
    videoUploadFailed: Boolean = false,
    uploadProgress: Int = 0,
    modifier: Modifier = Modifier,
    onShareTap: () -> Unit = {},
    onDownloadTap: () -> Unit = {},
    onChooseImageTap: (String) -> Unit = {},
    onUploadRetryTap: () -> Unit = {},
    onSectionVisualMove: (String, Int, Int) -> Unit = { _, _, _ -> },
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onVideoTap: (String) -> Unit = {},
    isSelected: (String, Int) -> Boolean = { _, _ -> false },
    getUploadState: (String, Int) -> AlbumUploadState = { _, _ -> AlbumUploadState.None },
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> },
) {
// Shared drag flag for every section on the page. A section sets it through onDragStateChange; it
// pauses the refresh below and is passed back down to every section.
val dragging = remember { mutableStateOf(false) }
 
// remember has no keys, so this initial copy is taken once; later values of sections reach it only
// through the LaunchedEffect below. Each section gets its own node list, so preview moves reorder
// this copy and not the caller's lists.
val renderSections = remember { mutableStateOf(copyAlbumSections(sections)) }

// Refresh the render copy from the incoming sections unless a drag is in progress
LaunchedEffect(sections, uploadToken) {
    // Replacing the copy mid-drag would discard the previewed order and shift indices under the
    // finger, so refreshes are skipped while dragging. The effect is keyed on sections and
    // uploadToken, so a new token reruns it even when the sections compare equal.
    if (!dragging.value) {
        renderSections.value = copyAlbumSections(sections)
    }
}


// Falls back to the caller's sections when the render copy is empty, e.g. on a first composition
// with no sections yet. A non-empty copy wins, so previewed reorders show at once.
val collection = if (renderSections.value.isEmpty()) sections else renderSections.value





// Root container: fills the given space with a white background and anchors the column to the
// top-left.
Box(
    modifier =modifier.fillMaxSize() .background(colorResource(R.color.color_FFFFFF)),contentAlignment = Alignment.TopStart
) {
    // The whole tab scrolls as one column with 12 dp side padding and 6 dp top padding. Sections
    // are not lazily composed.
    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(start = 12.dp,top = 6.dp, end = 12.dp),verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start) {
        // When the images are hidden, only the locked panel is shown: no image sections and no
        // video section. The bottom spacer still follows.
        if (!showCertificatesImg){
            CertLockedPanel(title = "证件照片已锁")

        }else{
            // Iterates the render copy rather than the incoming list, so a previewed reorder
            // redraws the grid before the caller has accepted the move.
            for (section in collection){
                // Every section receives the same page-wide flag, so a drag in one section is
                // visible to all of them.
                val isDragging = dragging.value
                // Evaluated over the whole collection, so a pending upload in any one section
                // disables drag sorting in every section. Delete mode or a tab that cannot be
                // modified also disable it.
                val canDrag = canDragSort(
                    canModify = canModifyCurrentTab,
                    isDeleteMode = isDeleteMode,
                    sections = collection,
                    getUploadState = getUploadState,
                )


                  // Callback wiring: onDragStateChange flips the shared flag, onPreviewMove
                  // reorders the render copy (starting from the caller's sections if the copy is
                  // empty), and onMove reports the committed move through onSectionVisualMove,
                  // tagged with this section.
                  CertImageSection(
                        billId = billId,
                        section = section,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        dragging = isDragging,
                        canDragSort = canDrag,
                        onShareTap =onShareTap,
                        onDownloadTap =onDownloadTap,
                        onChooseImageTap = onChooseImageTap,
                        onImageTap =onImageTap,
                        onUploadRetryTap =onUploadRetryTap,
                        isSelected =isSelected,
                        getUploadState =getUploadState,
                        onImageLoadStateChange =onImageLoadStateChange,
                        onDragStateChange = { isDraggingValue -> dragging.value = isDraggingValue },
                        onPreviewMove = { from, to -> sectionMove(section, renderSections, sections, from, to) },
                        onMove = { from, to -> sectionVisualMove(section, onSectionVisualMove, from, to) },
                    )
            }
            // The video slot comes after all image sections and is drawn only when the images are
            // not locked.
            CertVideoSection(title = "证件视频",subtitle ="仅内部查看" , certificatesVideo = certificatesVideo, uploading =uploading , videoUploadFailed =videoUploadFailed , uploadProgress =uploadProgress , onVideoTap = onVideoTap)
        }

        // bottomSpace is a plain Float taken as dp; the default 16 gives 16 dp below the last
        // block.
        Spacer(Modifier.height(bottomSpace.dp))





    }
}






    

}



/**
 * Both this function and the list extension further down would compile to a static
 * copyAlbumSections(List) method in the same file class. The JvmName gives this one a separate JVM
 * name so the two do not clash. Only the section and its node list are new; the node objects
 * themselves are shared.
 */
@JvmName("copyAlbumSectionsOf")
private fun copyAlbumSections(sections: List<AlbumImageSection>): List<AlbumImageSection> =
     sections.map { it.copy(nodes = it.nodes.toList()) }

// Drag sorting is only allowed while the tab can be modified, delete mode is off
// and no image is still uploading.
private fun canDragSort(
    canModify: Boolean,
    isDeleteMode: Boolean,
    sections: List<AlbumImageSection>,
    getUploadState: (String, Int) -> AlbumUploadState
): Boolean = canModify && !isDeleteMode && !sections.hasUploading(getUploadState)

// Moves a node inside one section of the preview list; the preview starts from
// the given sections while it is still empty.
private fun previewMoveSectionNodes(
    previewSections: MutableState<List<AlbumImageSection>>,
    sections: List<AlbumImageSection>,
    sectionKey: String,
    from: Int,
    to: Int
) {
    // Equal or negative indices are a no-op. Indices past a section's node count are filtered per
    // section below, so an out-of-range move leaves the list unchanged.
    if (from == to || from < 0 || to < 0) return
    // With an empty preview the move is applied to the caller's sections, so the first move of a
    // drag also seeds the preview state.
    val base = previewSections.value.ifEmpty { sections }
    // Assigns a new list, which notifies readers of the state. Only the section whose key matches,
    // and whose node list holds both indices, is rebuilt.
    previewSections.value = base.map { section ->
        if (section.key == sectionKey && from in section.nodes.indices && to in section.nodes.indices) {
            val nodes = section.nodes.toMutableList()
            // This is a move, not a swap. Nodes [A,B,C,D] with from 0, to 2: removeAt(0) gives
            // [B,C,D], and add(2, A) gives [B,C,A,D], so A lands at index 2 and B and C each shift
            // left by one.
            nodes.add(to, nodes.removeAt(from))
            // A fresh section copy with the new list, so state comparison sees the change even
            // when node objects are reused.
            section.copy(nodes = nodes)
        } else {
            // Sections without the key are passed through as the same instances.
            section
        }
    }
}

/**
 * Forwards a finished move to the caller under the section key. Unlike the preview, no upper bound
 * is checked here, so the callback must cope with indices past the node list.
 */
private fun commitMoveSectionNodes(
    onMoveSectionNodes: (String, Int, Int) -> Unit,
    sectionKey: String,
    from: Int,
    to: Int
) {
    // Same no-op rule as the preview: nothing is reported for from == to or a negative index.
    if (from == to || from < 0 || to < 0) return
    onMoveSectionNodes(sectionKey, from, to)
}

/**
 * One image section: a header, then either the grid or a placeholder. Drag flags and move
 * callbacks pass straight through to the grid.
 */
@Composable
private fun CertImageSection(
    billId: Long,
    section: AlbumImageSection,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    dragging: Boolean,
    canDragSort: Boolean,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit,
    onChooseImageTap: (String) -> Unit,
    onImageTap: (String, Int) -> Unit,
    onUploadRetryTap: () -> Unit,
    isSelected: (String, Int) -> Boolean,
    getUploadState: (String, Int) -> AlbumUploadState,
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit
) {
    // Room for another image while nodes are fewer than max. For example, 3 nodes with max 4 shows
    // the add card; 4 of 4 hides it.
    val canAddMore = section.nodes.size < section.max
    // Only the section keyed "cert-1" gets the share and download actions and the drag hint line
    // in its header.
    val isCertFirst = section.key == "cert-1"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CertSectionHeader(
            billId,
            section,
            isCertFirst,
            onShareTap,
            onDownloadTap
        )
        // The placeholder appears only when there are no images and no room to add one, e.g. max
        // 0. An empty section with room still shows the grid holding just the add card.
        if (section.nodes.isEmpty() && !canAddMore) {
            EmptyCertRow()
        } else {
            // canAddMore doubles as the add-card switch, so a full section shows only its images.
            AnimatedCertSectionGrid(
                section = section,
                showAddCard = canAddMore,
                dragging = dragging,
                isDeleteMode = isDeleteMode,
                canModifyCurrentTab = canModifyCurrentTab,
                canDragSort = canDragSort,
                onChooseImageTap = onChooseImageTap,
                onImageTap = onImageTap,
                onUploadRetryTap = onUploadRetryTap,
                isSelected = isSelected,
                getUploadState = getUploadState,
                onImageLoadStateChange = onImageLoadStateChange,
                onDragStateChange = onDragStateChange,
                onPreviewMove = onPreviewMove,
                onMove = onMove
            )
        }
    }
}

/**
 * Grid for one section. BoxWithConstraints supplies maxWidth for cell sizing, and AnimatedContent
 * swaps grids when the section key changes.
 */
@Composable
private fun AnimatedCertSectionGrid(
    section: AlbumImageSection,
    showAddCard: Boolean,
    dragging: Boolean,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    canDragSort: Boolean,
    onChooseImageTap: (String) -> Unit,
    onImageTap: (String, Int) -> Unit,
    onUploadRetryTap: () -> Unit,
    isSelected: (String, Int) -> Boolean,
    getUploadState: (String, Int) -> AlbumUploadState,
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
    ) {
        // Another section (another key) crossfades over 180ms. A new copy of the same section, such
        // as a drag's preview move makes, is drawn in the same grid, so the drag goes on.
        AnimatedContent(
            targetState = section,
            transitionSpec = {
                fadeIn(animationSpec = tween(180)) togetherWith
                    fadeOut(animationSpec = tween(180))
            },
            label = "cert-section-grid",
            contentKey = { it.key }
        ) { section ->
            val imageBoxHeight = 135.dp
            // Cell height is capped at 135 dp.
            val certCellHeight = imageBoxHeight
            // Three columns with 2 dp of total spacing taken out. For example, maxWidth 338 dp
            // gives (338 - 2) / 3 = 112 dp.
            val autoCellSize = (maxWidth - 2.dp) / 3
            // The cell is the smaller of the width-derived size and the cap. At 500 dp, 498 / 3 =
            // 166 dp is cut to 135 dp.
            val gridCellHeight = autoCellSize.coerceAtMost(certCellHeight)
            // The add card keeps its default size unless that exceeds the grid cell.
            val addCardCellSize = ImageCardDefaultSize.coerceAtMost(gridCellHeight)
            // Fixed height of four cell rows plus 3 dp, whatever the node count. With 112 dp cells
            // this is 451 dp.
            val certGridTotalHeight = gridCellHeight * 4 + 3.dp

            // takeIf/takeUnless yield null for the unused case: with an add card, cellSize and
            // addCardCellSize are set and fixedCellHeight is null; without one it is the reverse.
            // Keys come from the attachment id or the local photo uri, so items keep their
            // identity when reordered.
            ImageManageGrid(
                nodes = section.nodes,
                showAddCard = showAddCard,
                addTitle = PhotoAddButtonTitle,
                columns = 3,
                cellSize = gridCellHeight.takeIf { showAddCard },
                addCardCellSize = addCardCellSize.takeIf { showAddCard },
                fixedCellHeight = gridCellHeight.takeUnless { showAddCard },
                modifier = Modifier.height(certGridTotalHeight),
                dragging = dragging,
                onAddTap = { onChooseImageTap(section.key) },
                itemKey = { _, node ->
                    when (node) {
                        is AlbumImageNode.Server -> "server-${node.server.attachmentId}"
                        is AlbumImageNode.Local -> "local-${node.local.photo.uri}"
                    }
                },
                canDragSort = canDragSort,
                onDragStateChange = onDragStateChange,
                onPreviewMove = onPreviewMove,
                onCommitMove = onMove
            ) { index, node ->
                val tileSelected = isDeleteMode && canModifyCurrentTab &&
                    isSelected(section.key, index)
                // A tile counts as selected only in delete mode on a modifiable tab. The other
                // tiles are dimmed in that mode, and none are dimmed outside it.
                MediaTileScaffold(
                    selected = tileSelected,
                    dimmed = isDeleteMode && canModifyCurrentTab && !tileSelected,
                    selectable = canModifyCurrentTab,
                    onTap = { onImageTap(section.key, index) }
                ) {
                    // Server nodes render remote images and local nodes render pending photos,
                    // with upload state looked up by section key and position.
                    when (node) {
                        is AlbumImageNode.Server -> ServerImageTile(
                            server = node.server,
                            onTap = { onImageTap(section.key, index) },
                            onLoadStateChange = { success, throwable ->
                                if (section.key == "cert-1") {
                                    // Load results are forwarded only for the "cert-1" section;
                                    // load outcomes in other sections are dropped.
                                    onImageLoadStateChange(
                                        section.key,
                                        index,
                                        success,
                                        throwable
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth().aspectRatio(1.35f)
                        )

                        is AlbumImageNode.Local -> LocalImageTile(
                            local = node.local,
                            onTap = { onImageTap(section.key, index) },
                            aspectRatio = 1.35f,
                            uploadState = getUploadState(section.key, index),
                            onRetryUpload = onUploadRetryTap
                        )
                    }
                }
            }
        }
    }
}

// Lays out the certificate image cards of a section in a four-column grid: the optional
// add card first, then each node at its sorted position, sliding to new slots on reorder.
@Composable
private fun BoxWithConstraintsScope.AnimatedCertSectionGrid(
    section: AlbumImageSection,
    showAddCard: Boolean,
    readOnly: Boolean,
    onSelectSection: (String) -> Unit,
    enableReorderDrag: Boolean,
    uploadStateOf: (String, Int) -> AlbumUploadState?,
    onSelectNode: (String, Int) -> Unit,
    isNodeSelected: (String, Int) -> Boolean,
    onReorderNode: (Int) -> Unit,
    deleteMode: Boolean,
    isReordering: Boolean,
    onMultiSelectToggle: (String, Int) -> Unit,
    onMultiSelectLongPress: (String, Int) -> Unit,
    onActionBarOpen: () -> Unit,
    onActionBarAction: (String, Int, String, String?) -> Unit
) {
    // Four columns with an 8 dp gap: cell width = (maxWidth - 3 gaps) / 4. For 344 dp this is (344
    // - 24) / 4 = 80 dp.
    val gap = 8.dp
    val cellWidth = (maxWidth - gap * 3) / 4
    // Height is three quarters of the width, 60 dp for an 80 dp cell, matching the 4:3 cards
    // placed in it.
    val cellHeight = cellWidth * (3f / 4f)
    // The add card takes a cell like any image.
    val totalCells = section.nodes.size + if (showAddCard) 1 else 0
    // Ceiling division by four, never below one row. 5 cells give 2 rows, 4 give 1, and 0 still
    // give 1.
    val rowCount = ((totalCells + 3) / 4).coerceAtLeast(1)
    // Rows plus the gaps between them. Two 60 dp rows give 60 * 2 + 8 = 128 dp.
    val gridHeight = cellHeight * rowCount + gap * (rowCount - 1)
    // Key of the card being dragged, null when idle. It is shared by all cards in this grid so
    // only the dragged one skips animation.
    val draggedKeyState = remember { mutableStateOf<String?>(null) }

    // Children are placed by explicit offsets inside this fixed-height box, not by a row/column
    // layout.
    Box(modifier = Modifier.fillMaxWidth().height(gridHeight), contentAlignment = Alignment.TopStart) {
        if (showAddCard) {
            // The add card always takes slot 0, so node slots start at 1 when it is shown.
            val addPosition = certGridPosition(0, cellWidth, cellHeight, gap)
            Box(
                modifier = Modifier
                    .offset(x = addPosition.x, y = addPosition.y)
                    .width(cellWidth),
                contentAlignment = Alignment.TopStart
            ) {
                // Taps on the add card are ignored when read-only.
                AddCertImageCard(cellWidth) { if (!readOnly) onSelectSection(section.key) }
            }
        }
        // Each card is wrapped in key(certStableKey), so its animation and drag state follow the
        // node when it changes position instead of staying with the index.
        section.nodes.forEachIndexed { index, node ->
            val itemKey = certStableKey(node)
            key(itemKey) {
                // Slot = node index plus one when the add card is shown. Index 3 with the add card
                // is slot 4, which is row 1, column 0.
                val gridPosition = certGridPosition(index + if (showAddCard) 1 else 0, cellWidth, cellHeight, gap)
                // Other cards glide to new slots over 300 ms after a reorder, on each axis
                // separately.
                val animatedX by animateDpAsState(
                    targetValue = gridPosition.x,
                    animationSpec = tween(300),
                    label = "CertAlbumSortX"
                )
                val animatedY by animateDpAsState(
                    targetValue = gridPosition.y,
                    animationSpec = tween(300),
                    label = "CertAlbumSortY"
                )
                // The card being dragged follows its slot directly; the others animate into place.
                val isDragged = draggedKeyState.value == itemKey
                // The dragged card jumps straight to its slot because its on-screen position comes
                // from the finger offset kept in CertDragSortableBox. Animating it as well would
                // make it lag behind the finger.
                val displayX = if (isDragged) gridPosition.x else animatedX
                val displayY = if (isDragged) gridPosition.y else animatedY
                // Node count and add-card offset let the drag box map finger steps onto the same
                // slot numbering used for positions here.
                CertDragSortableBox(
                    modifier = Modifier
                        .offset(displayX, displayY)
                        .width(cellWidth),
                    dragEnabled = enableReorderDrag,
                    currentIndex = index,
                    nodeCount = section.nodes.size,
                    addCardOffset = if (showAddCard) 1 else 0,
                    cellWidth = cellWidth,
                    cellHeight = cellHeight,
                    onReorderNode = onReorderNode,
                    onMultiSelectToggle = onMultiSelectToggle,
                    onMultiSelectLongPress = onMultiSelectLongPress,
                    onDragStart = remember(itemKey) { { draggedKeyState.value = itemKey } },
                    onDragEnd = remember(itemKey) {
                        {
                            // Cleared only if this card is still the recorded one, so an end event
                            // from an older drag cannot clear a newer drag of another card.
                            if (draggedKeyState.value == itemKey) draggedKeyState.value = null
                        }
                    },
                    content = {
                        CertImageCard(
                            section = section.source,
                            sourceIndex = node.sourceIndex,
                            imageUrl = certImageUrl(node),
                            previewUrl = certThumbUrl(node),
                            deleteMode = deleteMode,
                            isReordering = isReordering,
                            readOnly = readOnly,
                            selected = isNodeSelected(section.source, node.sourceIndex),
                            uploadState = uploadStateOf(section.source, node.sourceIndex),
                            onSelect = onSelectNode,
                            onActionBarOpen = onActionBarOpen,
                            onActionBar = onActionBarAction
                        )
                    }
                )
            }
        }
    }
}

// Header of a certificate image section: title with count and tip, plus share and download actions.
@Composable
private fun CertSectionHeader(
    billId: Long,
    section: AlbumImageSection,
    isActionSection: Boolean,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit
) {
    // Section header: a title row with the share action, and for the action section a second row
    // with the drag hint and the download action.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 10.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title group the remaining width, so the share action keeps its
            // place at the end and a long title is ellipsized.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.title_arr), contentDescription = null, modifier = Modifier.size(14.dp))
                // Title with count as "title (n/max)". Two images with max 4 reads "(2/4)". Font
                // sizes here go through the display service rather than fixed sp values.
                Text(
                    section.title + " (" + section.nodes.size + "/" + section.max + ")",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The tip is trimmed and shown in brackets only when something remains, so a tip
                // of spaces shows nothing.
                if (section.tip.trim().isNotEmpty()) {
                    Text(
                        "(${section.tip.trim()})",
                        modifier = Modifier.padding(start = 6.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(10f).sp,
                        maxLines = 1
                    )
                }
            }
            // Share needs both a non-zero bill id and the action section; with billId 0 the title
            // row has no action.
            if (billId != 0L && isActionSection) {
                CertActionText(
                    icon = R.drawable.share_img,
                    text = "分享证件照片",
                    onClick = onShareTap
                )
            }
        }

        // The hint row is drawn for the action section even when billId is 0; only its download
        // action depends on the bill id.
        if (isActionSection) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "* 长按照片可拖动排序",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    lineHeight = getDisplayService().getFontSize(14f).sp
                )
                if (billId != 0L) {
                    CertActionText(
                        icon = R.drawable.download,
                        text = "下载证件照片",
                        onClick = onDownloadTap
                    )
                }
            }
        }
    }
}

// Video section of the certificate page: title row with optional tip, a notice line
// and a single video slot showing upload progress or failure.
@Composable
private fun CertVideoSection(
    title: String,
    tip: String,
    videoUrl: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit,
) {
    // Video block: a title row, a notice line and a one-item grid holding the video slot.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 6.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
            // Same rule as the image headers: a blank tip is not shown.
            if (tip.trim().isNotEmpty()) {
                Text(
                    text = "(${tip.trim()})",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                )
            }
        }
        Text(
            text = "* 仅支持上传1个120s以内的视频",
            modifier =  Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
        )
        // A single slot; its state is copied from the parameters into locals for the slot content.
        FourColumnGrid(itemCount = 1, modifier = Modifier.padding(top = 10.dp), itemContent = { _, _ ->
            val url = videoUrl
            val isUploading = uploading
            val isFailed = uploadFailed
            val progress = uploadProgress
            Box(
                modifier = Modifier
                    .aspectRatio(0.92f)
                    .clip(RoundedCornerShape(2))
                    .background(Color(0xFFDDE9F4))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // The tap passes the current URL, which is empty while no video has been
                        // uploaded.
                        onVideoTap(url)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The upload icon shows only in the idle state: no URL, not uploading, not failed.
                if (url.isEmpty() && !isUploading && !isFailed) {
                    Image(
                        painter = painterResource(id = R.drawable.uploadvideoicon),
                        contentDescription = "上传视频",
                        modifier = Modifier.size(40.dp),
                    )
                } else {
                    // With a URL, the preview and delete icon are drawn first, and the overlays
                    // below stack on top of them.
                    if (url.isNotEmpty()) {
                        PhotoPreview(
                            url = url,
                            modifier = Modifier.fillMaxSize(),
                            scaleType = ImageView.ScaleType.FIT_XY,
                        )
                        Image(
                            painter = painterResource(id = R.drawable.ic_home_scan_delete),
                            contentDescription = "删除",
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(5.dp)
                                .size(18.dp),
                        )
                    }
                    // The progress text is shown as given, without clamping.
                    if (isUploading) {
                        Box(
                            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "${progress}%",
                                color = colorResource(id = R.color.white),
                                fontSize = getDisplayService().getFontSize(20f).sp,
                            )
                        }
                    }
                    // Uploading takes precedence: if both flags are set, only the progress overlay
                    // is drawn.
                    if (isFailed && !isUploading) {
                        Box(
                            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "请重连上传",
                                color = colorResource(id = R.color.color_1EB5FC),
                                fontSize = getDisplayService().getFontSize(15f).sp,
                            )
                        }
                    }
                }
            }
        })
    }
}

// Draws a video cover tile with its upload, progress and failure overlays.
@Composable
fun CertVideoSectionItem(
    url: String,
    inProgress: Boolean,
    onClick: (String) -> Unit,
    failed: Boolean,
    progress: Int,
    extra: Int,
    sizeDp: Dp,
) {
    // A blank URL gives a transparent, square-cornered slot; a set URL gives a grey rounded tile.
    // Taps are disabled while an upload is in progress.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (url.isBlank()) 0.dp else 4.dp))
            .background(
                if (url.isBlank()) Color.Transparent else colorResource(R.color.color_F0F0F0)
            )
            .clickable(enabled = !inProgress) { onClick(url) },
        contentAlignment = Alignment.Center,
    ) {
        if (url.isBlank()) {
            Image(
                painter = painterResource(R.drawable.upload_add),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The cover comes from certVideoCover. Placeholder, error and fallback all use the
            // same empty image, so a failed cover looks like a loading one.
            AsyncImage(
                model = certVideoCover(url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
            )
            // The play icon appears only over a finished, non-failed video.
            if (!inProgress && !failed) {
                Image(
                    painter = painterResource(R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                )
            }
        }

        // Progress is clamped to 0..100 before display: 130 shows "100%" and -5 shows "0%".
        if (inProgress) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "${progress.coerceIn(0, 100)}%",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                )
            }
        } else if (failed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "上传失败\n点击重试",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = getDisplayService().getFontSize(14f).sp,
                )
            }
        }
    }
}

/**
 * Image card with thumbnail loading, an upload mask, a delete-mode selection mark and a tappable
 * error overlay.
 */
@Composable
private fun CertImageCard(
    source: String,
    sourceIndex: Int,
    imageUrl: String,
    thumbUrl: String,
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    dragging: Boolean = false,
    selected: Boolean = false,
    uploadState: AlbumUploadState = AlbumUploadState(),
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onUploadRetryTap: () -> Unit = {},
    onImageLoadStateChange: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> },
) {
    // Prefer the thumbnail; fall back to the original image if the thumbnail fails to load
    val displayModel = thumbUrl.ifBlank { imageUrl }
    // Keyed on both URLs, so the fallback flag resets when the card is shown with different
    // images.
    var fallbackToOriginal by remember(imageUrl, displayModel) { mutableStateOf(false) }
    // Before any failure this is the thumbnail (or the full URL when the thumbnail is blank);
    // after a thumbnail failure it is the full URL.
    val finalModel = if (fallbackToOriginal) imageUrl else displayModel
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable {
                // Taps are ignored while a drag is running, so lifting a dragged card does not
                // also open the image.
                if (!dragging) {
                    onImageTap(source, sourceIndex)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Nothing is loaded when the full URL is blank, even if a thumbnail URL was given.
        if (imageUrl.isNotBlank()) {
            AsyncImage(
                model = finalModel,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                onSuccess = { onImageLoadStateChange(source, sourceIndex, true, null) },
                onError = { state ->
                    if (displayModel != imageUrl && !fallbackToOriginal) {
                        // The first failure of a distinct thumbnail switches to the full URL
                        // without reporting. A failure of the full URL, or of a thumbnail equal to
                        // it, is reported as a load failure.
                        fallbackToOriginal = true
                        return@AsyncImage
                    }
                    onImageLoadStateChange(source, sourceIndex, false, state.result.throwable)
                },
                contentScale = ContentScale.Crop,
            )
        }
        // The mask covers only waiting and uploading states. Its darkness comes from
        // certMaskOpacity, and the percent text comes from the upload state.
        if (uploadState.status in setOf("waiting", "uploading")) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = certMaskOpacity(uploadState))),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = uploadState.percentText,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                )
            }
        }
        // The selection mark is drawn only in delete mode on a modifiable tab, showing the
        // selected or unselected icon.
        if (isDeleteMode && canModifyCurrentTab) {
            Image(
                painter = painterResource(if (selected) R.drawable.select else R.drawable.unselect),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 6.dp)
                    .size(20.dp),
            )
        }
        // Both error states share one overlay that retries on tap anywhere on the card; only the
        // first text line differs between them.
        if (uploadState.status == "loaderr" || uploadState.status == "uperr") {
            val text = if (uploadState.status == "loaderr") "加载失败" else "上传失败"
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable(onClick = onUploadRetryTap),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = text,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(13f).sp,
                )
                Text(
                    text = "点击重试",
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(13f).sp,
                )
            }
        }
    }
}

/**
 * Image card driven by an item plus its upload state. type and the state's originalIndex identify
 * the image in every callback.
 */
@Composable
internal fun CertImageCard(
    item: AlbumImageItem,
    uploadState: AlbumUploadState,
    canOperate: Boolean,
    isUploaded: Boolean,
    type: String,
    onItemClick: (String, Int) -> Unit = { _, _ -> },
    onClick: () -> Unit = {},
    onLoadResult: (String, Int, Boolean, Throwable?) -> Unit = { _, _, _, _ -> }
) {
    // Callbacks use the index from the upload state, not the card's position in any grid.
    val index = uploadState.originalIndex

    // 控制 overlay 显示
    val showOverlay = if (!canOperate) {
        false // 没有操作权限，覆盖层不显示
    } else {
        if (type == "certificates") {
            // 证件照:
            // - 刚上传(未传服务器): 上传中/错误时显示
            // - 已上传: 不显示错误
            if (isUploaded) false
            else uploadState.status in setOf("waiting", "uploading", "loaderr", "uperr")
        } else {
            // 车辆照和碰撞照: 刚上传中/错误时显示，已上传时显示错误
            (isUploaded && uploadState.status == "uperr") ||
            uploadState.status in setOf("waiting", "uploading", "loaderr")
        }
    }

    // 按 4:3 或 3:4 宽高比显示并切圆角
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(if (item.aspectRatio > 1) 1.3333333f else 0.75f)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = canOperate) {
                // While the overlay is shown, a tap retries (onClick) in the error states that show
                // the retry text, and does nothing while waiting or uploading.
                if (showOverlay) {
                    if (uploadState.status == "loaderr" || uploadState.status == "uperr") onClick()
                    return@clickable
                }
                // 未上传的证件照在上传中/错误状态时不响应点击
                val isDisabledVisual = canOperate && isUploaded
                if (type == "certificates" && !isDisabledVisual &&
                    uploadState.status in setOf("waiting", "uploading", "loaderr", "uperr")
                ) return@clickable
                // Reached only after the overlay and certificate checks, reporting the item's type
                // and original index.
                onItemClick(type, index)
            }
    ) {
        // 加载缩略图或原图（根据上传状态选择）
        // 优先使用 thumbUrl/url；若都为空但有本地文件，则使用 file://
        val thumbModel: String? = item.thumbUrl ?: item.url ?: item.localUri?.let { "file://$it" }
        val originalModel: String? = item.url ?: item.thumbUrl ?: item.localUri?.let { "file://$it" }

        // 根据上传状态决定显示图片:
        // - loadok: 直接显示原图 url
        // - 其他状态: 先显示缩略图 thumbUrl，失败则回退为原图 url
        var thumbRenderFailed by remember(item.id, item.thumbUrl, item.url) { mutableStateOf(false) }

        // For "loadok" the thumbnail is skipped. If url is null, only the local file is tried, and
        // without one nothing is drawn.
        val targetUrl = when (uploadState.status) {
            "loadok" -> item.url ?: item.localUri?.let { "file://$it" }  // 上传完成直接显示原图
            else -> {
                // 其他状态显示缩略图，没有就用原图
                if (thumbRenderFailed) originalModel
                else (thumbModel ?: originalModel)
            }
        }

        // A null or empty target draws no image; the overlay logic below still runs.
        if (!targetUrl.isNullOrEmpty()) {
            AsyncImage(
                model = targetUrl,
                contentDescription = "",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                onSuccess = { onLoadResult(type, index, true, null) },
                onError = { state ->
                    if (!thumbRenderFailed && thumbModel != originalModel) {
                        // A thumbnail failure is logged with both URLs and the error instead of
                        // being reported through onLoadResult.
                        Log.w(
                            "AlbumUpload",
                            "ITEM_THUMB_FALLBACK item=$type:$index thumbUrl=$thumbModel originalUrl=$originalModel",
                            state.result.throwable
                        )
                        // Switching the flag recomposes with the full model. The flag is
                        // remembered per id, thumbUrl and url, so new URLs get a fresh thumbnail
                        // attempt.
                        thumbRenderFailed = true
                    } else {
                        // Reached on a second failure or when there is no distinct thumbnail to
                        // give up on.
                        onLoadResult(type, index, false, state.result.throwable)
                    }
                }
            )
        }

        // 刚上传时显示 loading 覆盖层: 检测中,上传中,大图加载中
        if (showOverlay) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                // The error states show the retry text that the tap handler reacts to; waiting and
                // uploading show a spinner.
                if (uploadState.status == "loaderr" || uploadState.status == "uperr") {
                    Text(
                        text = "点击重试",
                        color = LS.colors.error,
                        fontSize = 14.sp
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color.White,
                        strokeWidth = 3.dp
                    )
                }
            }
        }
    }
}

@Composable
private fun AddCertImageCard(
    width: Dp,
    onClick: () -> Unit
) {
    // Fixed width from the grid, 4:3 height, square corners; the whole card is the tap target.
    Box(
        modifier = Modifier
            .width(width)
            .aspectRatio(4f / 3f) // 设置宽高比为4:3
            .clip(RoundedCornerShape(0.dp)) // 不允许切角
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.foundation.Image(
            painter = painterResource(id = R.drawable.upload_add),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * 空图片行占位符 - 居中显示无数据图片
 */
@Composable
private fun EmptyCertRow() {
    // Fixed 100 dp tall row with an 80 dp image centred in it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.foundation.Image(
            painter = painterResource(id = R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier.size(80.dp),
        )
    }
}

/**
 * 四列网格布局
 */
@Composable
private fun FourColumnGrid(
    itemCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable (index: Int, itemWidth: Dp) -> Unit
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth()
    ) {
        val horizontalPadding = 16.dp  // 左右内边距总和
        val spacing = 20.dp            // 横向间距

        // Width per column after 16 dp of padding and three 20 dp gaps. For 360 dp: (360 - 16 -
        // 60) / 4 = 71 dp. Recomputed only when maxWidth changes.
        val itemWidth = remember(this.maxWidth) {
            // 可用宽度 = 最大宽度 - 左右内边距 - 3个间距
            val availableWidth = maxWidth - horizontalPadding - spacing * 3
            // 每列宽度 = 可用宽度 / 4，总宽度刚好是 16 + 20*3 + 列宽*4 <= 最大宽度
            availableWidth / 4
        }

        // Free slots in a row of four: 1 item leaves 3, and 4 or more leave 0.
        val realEmptyCount = if (itemCount < 4) 4 - itemCount else 0

        // 使用 Column + Row 组合实现四列布局
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            if (itemCount == 0) {
                // With no items, the first slot still calls content for index 0, inside one
                // fixed-width box and three weighted spacers.
                Row(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Box(modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier.width(itemWidth)
                    ) {
                        content(0, itemWidth)
                    }
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f))
                }
                // 空行显示
                EmptyCertRow()
                // Ends the layout here, so the two regular rows below are not drawn for an empty
                // grid.
                return@BoxWithConstraints
            }

            // 第一行：实际存在的图片
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Four slots: fixed-width boxes for existing items and weighted spacers for the
                // rest, so one item stays at the start instead of being centred.
                for (i in 0..3) {
                    if (i < itemCount) {
                        Box(
                            modifier = Modifier.width(itemWidth)
                        ) {
                            content(i, itemWidth)
                        }
                    } else {
                        // 占位空间，保持其他 item 位置不变，避免 Row2 向中间集中
                        Box(modifier = Modifier.weight(1f))
                    }
                }
            }

            // 第二行：实际图片数 < 4 时显示空行
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                // With fewer than four items, the second row puts the empty placeholder in its
                // first slot at item width.
                if (realEmptyCount > 0) {
                    Box(modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier.width(itemWidth)
                    ) {
                        EmptyCertRow()
                    }
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f))
                } else {
                    Box(modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier.width(itemWidth)
                    ) {
                        content(0, itemWidth)
                    }
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// Lays out `total` cells in rows of four equal-width columns; empty slots in the last row are filled with spacers.
@Composable fun BoxWithConstraintsScope.fourColumnGridCells(
    total: Int,
    content: @Composable (index: Int, w: Dp) -> Unit
) {
    val colCount = 4
    val spacing = 8.dp
    // Equal columns after three 8 dp gaps. For 344 dp: (344 - 24) / 4 = 80 dp.
    val itemW = (maxWidth - spacing * (colCount - 1)) / colCount

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        // Ceiling division: 5 cells give 2 rows, 8 give 2, and 0 give no rows at all.
        val rows = (total + colCount - 1) / colCount
        repeat(rows) { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                repeat(colCount) { col ->
                    val idx = row * colCount + col
                    // Slots past the total become spacers of the same width, so a short last row
                    // stays aligned with the rows above.
                    if (idx < total) {
                        Box(Modifier.width(itemW), Alignment.TopStart) { content(idx, itemW) }
                    } else {
                        Spacer(Modifier.width(itemW))
                    }
                }
            }
        }
    }
}

/**
 * Wraps one grid card in a long-press drag. It tracks the finger offset, converts it into index
 * steps over a four-column grid, and reports preview moves, the final move and drag start/stop.
 */
@Composable
private fun CertDragSortableBox(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    index: Int,
    itemCount: Int,
    gridOffset: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    onDragStateChange: (dragging: Boolean) -> Unit,
    onPreviewMove: (fromIndex: Int, toIndex: Int) -> Unit,
    onMove: (fromIndex: Int, toIndex: Int) -> Unit,
    onDragStart: () -> Unit,
    onDragStop: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Finger offset relative to the card's current slot. It is reset to zero at start, end and
    // cancel, and reduced by one cell distance each time the card changes slot.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // Index where the drag began and index the card is currently previewed at; both are -1 while
    // idle.
    var dragStartIndex by remember { mutableStateOf(-1) }
    var dragCurrentIndex by remember { mutableStateOf(-1) }
    // Drives the lift effect (scale and z-order) below.
    var isDragging by remember { mutableStateOf(false) }
    // The gesture coroutine restarts only when its pointerInput keys change. Reading index and
    // callbacks through rememberUpdatedState keeps it using the latest values after each preview
    // recomposition.
    val latestIndex by androidx.compose.runtime.rememberUpdatedState(index)
    val latestOnDragStateChange by androidx.compose.runtime.rememberUpdatedState(onDragStateChange)
    val latestOnPreviewMove by androidx.compose.runtime.rememberUpdatedState(onPreviewMove)
    val latestOnMove by androidx.compose.runtime.rememberUpdatedState(onMove)
    val latestOnDragStart by androidx.compose.runtime.rememberUpdatedState(onDragStart)
    val latestOnDragStop by androidx.compose.runtime.rememberUpdatedState(onDragStop)
    val density = LocalDensity.current
    // One horizontal step is a cell plus the 8 dp gap, in pixels. An 80 dp cell at density 2 gives
    // 176 px.
    val horizontalStepPx = with(density) { (cellWidth + 8.dp).toPx() }
    val verticalStepPx = with(density) { (cellHeight + 8.dp).toPx() }

    Box(
        modifier = modifier
            .then(
                if (enabled) {
                    // Restarts the detector when the item count, step sizes or add-card offset
                    // change. A restart during a drag ends that gesture.
                    Modifier.pointerInput(itemCount, horizontalStepPx, verticalStepPx, gridOffset) {
                        // The start handler vibrates, records the current index as both start and
                        // current, zeroes the offset, raises the flag and notifies both start
                        // callbacks.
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
                            onDrag = { change, dragDelta ->
                                change.consume()
                                dragOffset += dragDelta
                                if (dragCurrentIndex in 0 until itemCount) {
                                    // Rounding moves one step once the finger passes half a cell:
                                    // 100 px over a 176 px step is 0.57, which rounds to 1.
                                    val horizontalSteps = (dragOffset.x / horizontalStepPx).roundToInt()
                                    val verticalSteps = (dragOffset.y / verticalStepPx).roundToInt()
                                    // Index arithmetic treats the grid as a flat list, so moving
                                    // right from the last column continues on the next row. The
                                    // result is clamped to valid node indices: current 1 with +1
                                    // horizontal and +1 vertical gives 6, which becomes itemCount
                                    // - 1 if that is smaller.
                                    val targetIndex = (dragCurrentIndex + horizontalSteps + verticalSteps * 4).coerceIn(0, itemCount - 1)
                                    if (targetIndex != dragCurrentIndex) {
                                        // Grid has 4 columns; subtract the cell distance moved so the item stays under the finger
                                        val previousIndex = dragCurrentIndex + gridOffset
                                        // The add-card offset is included so columns and rows
                                        // match where the cards are really drawn.
                                        val nextIndex = targetIndex + gridOffset
                                        // Example with gridOffset 1: moving from index 2 (slot 3,
                                        // column 3, row 0) to index 3 (slot 4, column 0, row 1)
                                        // gives xDelta = -3 steps and yDelta = +1 step.
                                        val xDelta = ((nextIndex % 4) - (previousIndex % 4)) * horizontalStepPx
                                        val yDelta = ((nextIndex / 4) - (previousIndex / 4)) * verticalStepPx
                                        // Subtracting that travel keeps the card under the finger:
                                        // in the example the offset gains three horizontal steps
                                        // and loses one vertical step as the slot jumps left and
                                        // down.
                                        dragOffset -= Offset(xDelta, yDelta)
                                        // The preview reorders the list; the next composition
                                        // hands this card its new index through latestIndex.
                                        latestOnPreviewMove(dragCurrentIndex, targetIndex)
                                        dragCurrentIndex = targetIndex
                                    }
                                }
                            },
                            onDragEnd = {
                                val start = dragStartIndex
                                val current = dragCurrentIndex
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop()
                                latestOnDragStateChange(false)
                                if (start in 0 until itemCount && current in 0 until itemCount && start != current) {
                                    // The commit is reported once, after the drag state is reset,
                                    // with the drag's start index and final index, and only when
                                    // both are valid and differ.
                                    latestOnMove(start, current)
                                }
                            },
                            onDragCancel = {
                                // Undo the previewed move by moving the item back to where the drag started
                                if (dragStartIndex in 0 until itemCount && dragCurrentIndex in 0 until itemCount && dragStartIndex != dragCurrentIndex) {
                                    // A cancelled drag moves the card back from its current index
                                    // to its start index and reports no commit.
                                    latestOnPreviewMove(dragCurrentIndex, dragStartIndex)
                                }
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop()
                                latestOnDragStateChange(false)
                            },
                        )
                    }
                } else {
                    Modifier
                }
            )
            .offset { IntOffset(dragOffset.x.roundToInt(), dragOffset.y.roundToInt()) }
            .graphicsLayer {
                // A dragged card grows by 5 percent and, through zIndex 2, draws above its
                // siblings.
                val scale = if (isDragging) 1.05f else 1f
                scaleX = scale
                scaleY = scale
            }
            .zIndex(if (isDragging) 2f else 0f),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

// Position of a cell in a four-column grid.
private fun certGridPosition(
    index: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    gap: Dp,
): CertGridCellPosition {
    // Row-major slot position. Index 5 is row 1, column 1: x = cellWidth + gap, y = cellHeight +
    // gap.
    val row = index / 4
    val col = index % 4
    return CertGridCellPosition(
        x = (cellWidth + gap) * col,
        y = (cellHeight + gap) * row,
    )
}

/**
 * Gives each section a new node list; the nodes themselves are shared with the source.
 */
private fun List<AlbumImageSection>.copyAlbumSections(): List<AlbumImageSection> {
    return map { section ->
        section.copy(nodes = section.nodes.toList())
    }
}

/**
 * True if any node in any section is waiting or uploading, looked up by the section source and the
 * node's source index. An empty list gives false.
 */
private fun List<AlbumImageSection>.hasUploading(
    getUploadState: (String, Int) -> AlbumUploadState,
): Boolean {
    return any { section ->
        section.nodes.any { node ->
            val state = getUploadState(section.source, node.sourceIndex)
            state.status == "waiting" || state.status == "uploading"
        }
    }
}

/**
 * The item URL is trimmed, so surrounding spaces do not reach the loader or the thumbnail helper.
 */
private fun AlbumImageNode.certImageUrl(): String = item.url.trim()

/**
 * Derived from the trimmed URL, so a blank URL gives a blank thumbnail.
 */
private fun AlbumImageNode.certThumbUrl(): String = certImageThumb(certImageUrl())

/**
 * Key built from source index, URL and sort index; sourceIndex 2, URL u and sortIndex 5 give
 * "2_u_5". A change in any of the three gives the card a new key and drops its remembered state.
 */
private fun AlbumImageNode.certStableKey(): String =
    "${sourceIndex}_${item.url}_${item.sortIndex}"

/**
 * Rounds the stored drag offset to whole pixels on each axis.
 */
private fun Density.dragIntOffset(dragOffset: MutableState<Offset>): IntOffset {
    return IntOffset(dragOffset.value.x.roundToInt(), dragOffset.value.y.roundToInt())
}

/**
 * A card is drawn at 95 percent opacity while dragged and fully opaque otherwise.
 */
private fun GraphicsLayerScope.applyDragAlpha(isDragging: MutableState<Boolean>) {
    alpha = if (isDragging.value) 0.95f else 1f
}

/**
 * The mask lightens as progress rises, within 0.4..0.9: progress 0 gives 0.9, 0.3 gives 0.7, and
 * 0.8 gives 0.2, which is raised to 0.4.
 */
private fun AlbumUploadState.certMaskOpacity(): Float = (1f - progress).coerceIn(0.4f, 0.9f)

/**
 * Blank input gives "", and a non-http(s) value such as a local path is returned unchanged. Remote
 * URLs get a fixed processing query, joined with "&" when a query already exists and with "?"
 * otherwise.
 */
private fun certImageThumb(url: String): String {
    if (url.isBlank()) return ""
    if (!url.certIsRemoteUrl()) return url
    return if (url.contains("?")) {
        "$url&x-oss-process=style/suoluetu-sm"
    } else {
        "$url?x-oss-process=style/suoluetu-sm"
    }
}

/**
 * Same rules as the thumbnail helper, but the appended query asks for a still frame to use as the
 * video cover.
 */
private fun certVideoCover(url: String): String {
    if (url.isBlank()) return ""
    if (!url.certIsRemoteUrl()) return url
    return if (url.contains("?")) {
        "$url&x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
    } else {
        "$url?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
    }
}

private fun String.certIsRemoteUrl(): Boolean {
    return startsWith("https://") || startsWith("http://")
}
