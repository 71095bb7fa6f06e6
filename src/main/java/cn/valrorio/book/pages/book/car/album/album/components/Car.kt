/*
 * Renders the car album tab. It shows a photo header, a sortable grid for the first image section,
 * plain grids for the other sections and a video tile, or a locked panel when photos are hidden.
 * Car keeps its own copy of the first section's nodes. DragSortableBox reorders that copy live
 * through previewMoveMain during a long-press drag, and the owner hears only the final move,
 * through commitMoveMain when the drag ends. AnimatedCarMainGrid places every card absolutely and
 * animates it to its new cell, while the dragged card follows the finger through its own drag
 * offset. Every photo tile goes through CarImageCard, which picks the thumbnail or full URL and
 * draws the upload, failure and delete-selection overlays from the state callbacks.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.displayService
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.key
import androidx.compose.ui.unit.times
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import cn.valrorio.common.utils.Uni
import kotlin.math.roundToInt
import androidx.compose.runtime.State

/**
 * Entry point of the tab. Most data arrives as parameters and all actions leave through callbacks,
 * so the owner keeps the real album. The one exception is the order of the first section, which is
 * held locally while a drag runs. photoCount and photoLimit are shown as given and are not derived
 * from the nodes. photoLimit also decides whether the add card appears in the main grid. With the
 * default of 0, an empty main section shows the empty row and no add card.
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
    // Set through onDragStateChange from DragSortableBox, true from long-press start until drag
    // end or cancel. It is passed down so taps, the first-image tag and the add card can react to
    // an active drag, and it gates the resync below.
    var dragging by remember { mutableStateOf(false) }
    // Local copy of the first section's nodes, reordered live while dragging
    val mainNodesState = remember { mutableStateOf(sections.firstOrNull()?.nodes ?: emptyList()) }
    var mainNodes by mainNodesState
    // Runs each time a new sections list arrives and replaces the local order with the owner's
    // order. An update that arrives during a drag is skipped and not replayed when the drag ends;
    // the local list catches up only when sections changes again.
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
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 6.dp, end = 12.dp)
        ) {
            // When photos are locked, only the locked panel and the bottom spacer are drawn: no
            // header, no image sections and no video section.
            if (!showCarImg) {
                CarLockedPanel(text = "车辆照片已锁")
            } else {
                // The share and download actions inside the header depend on billId being
                // non-zero, so the default of 0 hides both.
                CarPhotoHeader(
                    photoTitle = photoTitle,
                    photoTip = photoTip,
                    photoHint = photoHint,
                    billId = billId,
                    photoCount = photoCount,
                    photoLimit = photoLimit,
                    onShareTap = onShareTap,
                    onDownloadTap = onDownloadTap
                )
                // Only the first section is sortable, and it is drawn from the local mainNodes
                // rather than mainSection.nodes, so a previewed move shows at once. Preview moves
                // rewrite the local list, and the final move is only forwarded to onCarVisualMove.
                // If sections is empty, nothing is drawn here, and the header and video still
                // appear.
                sections.firstOrNull()?.let { mainSection ->
                    CarMainImageSection(
                        section = mainSection,
                        mainNodes = mainNodes,
                        photoLimit = photoLimit,
                        dragging = dragging,
                        isDeleteMode = isDeleteMode,
                        canModifyCurrentTab = canModifyCurrentTab,
                        canDragSort = canDragSort(canModifyCurrentTab, isDeleteMode, getUploadState, mainNodesState),
                        onChooseImageTap = onChooseImageTap,
                        onImageTap = onImageTap,
                        onUploadRetryTap = onUploadRetryTap,
                        isSelected = isSelected,
                        getUploadState = getUploadState,
                        onImageLoadStateChange = onImageLoadStateChange,
                        onDragStateChange = { dragging = it },
                        onPreviewMove = { from, to -> previewMoveMain(mainNodesState, from, to) },
                        onMove = { from, to -> commitMoveMain(onCarVisualMove, mainNodesState, from, to) }
                    )
                }
                // Every section after the first gets a plain four-column grid with no add card and
                // no drag sorting, but with the same tap, selection, upload and load callbacks.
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
                // The video section always follows the image sections when photos are unlocked,
                // even if carVideo is empty. In that case the tile itself decides what to show for
                // an empty path.
                CarVideoSection(
                    title = videoTitle,
                    tip = videoTip,
                    desc = videoDesc,
                    videoUrl = carVideo,
                    uploading = uploading,
                    uploadFailed = videoUploadFailed,
                    uploadProgress = uploadProgress,
                    onVideoTap = onVideoTap
                )
            }
            // bottomSpace is taken as a dp value and is added after either branch, so the locked
            // panel keeps the same trailing gap.
            Spacer(modifier = Modifier.height(bottomSpace.dp))
        }
    }
}

fun noOp() {}

fun noOp2() {}

fun noOp3() {}

fun noOp4() {}

fun onReorder(from: Int, to: Int) {}

fun onUnusedKey(key: String, index: Int) {}

fun onText(value: String) {}

fun createDefaultUploadState(key: String, index: Int): AlbumUploadState = AlbumUploadState()

fun onUploadFailed(key: String, index: Int, failed: Boolean, error: Throwable?) {}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMainList(mainList: MutableState<List<AlbumImageNode>>): List<AlbumImageNode> = mainList.value

/**
 * enabled receives canModifyCurrentTab from Car. The upload check reads the local list at the time
 * Car recomposes, so the result changes as soon as an upload state or the list changes and Car
 * recomposes.
 */
private fun canDragSort(
    enabled: Boolean,
    isDeleteMode: Boolean,
    getUploadState: (String, Int) -> AlbumUploadState,
    mainList: MutableState<List<AlbumImageNode>>
): Boolean {
    // Sorting is blocked in delete mode or while any main image is still uploading.
    return enabled && !isDeleteMode && !readMainList(mainList).hasUploadingMain(getUploadState)
}

// Reorders only the local list; the owner is notified through commitMoveMain.
private fun previewMoveMain(mainList: MutableState<List<AlbumImageNode>>, from: Int, to: Int) {
    // Equal or out-of-range indices leave the list untouched. Both indices are checked against the
    // current size, which is also what makes the insert below valid after the removal.
    if (from == to || from !in readMainList(mainList).indices || to !in readMainList(mainList).indices) return
    val newList = readMainList(mainList).toMutableList()
    // Example: [A, B, C, D] with from 0 and to 2 removes A to give [B, C, D], then inserts it at 2
    // to give [B, C, A, D]. The moved item ends at index to, and the others shift by one toward
    // from.
    newList.add(to, newList.removeAt(from))
    // Assigning a new list instance triggers recomposition, and AnimatedCarMainGrid then animates
    // each card whose index changed to its new cell.
    mainList.value = newList
}

/**
 * Called once when a drag ends, with the start index and the last previewed index. By then the
 * local list already shows the result, so this only informs the owner and does not reorder the
 * list again.
 */
private fun commitMoveMain(
    onReorderMainAlbum: (Int, Int) -> Unit,
    mainList: MutableState<List<AlbumImageNode>>,
    from: Int,
    to: Int
) {
    // The local list keeps its size during previews, so the range check gives the same answer as
    // it would have before the drag.
    if (from == to || from !in readMainList(mainList).indices || to !in readMainList(mainList).indices) return
    // The owner receives the whole move as one pair. Example: a drag from 0 that was previewed
    // step by step to 2 arrives here as (0, 2), not as (0, 1) and (1, 2).
    onReorderMainAlbum(from, to)
}

private fun onFlagChanged(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

// Photo header of the car album: title with counter and tip, hint text, and the
// share and download actions, which are shown only when a bill id is set.
@Composable
private fun CarPhotoHeader(
    photoTitle: String,
    photoTip: String,
    photoHint: String,
    billId: Long,
    photoCount: Int,
    photoLimit: Int,
    onShareTap: () -> Unit,
    onDownloadTap: () -> Unit
) {
    // Two rows: the title with its counter and tip on the left and share on the right, then the
    // hint on the left and download on the right.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.title_arr), contentDescription = null, modifier = Modifier.size(14.dp))
                // The counter is built from the passed photoCount and photoLimit, so with 3 and 20
                // the title reads "<title> (3/20)". Long titles are cut to one line with an
                // ellipsis.
                Text("$photoTitle ($photoCount/$photoLimit)", modifier = Modifier.padding(start = 6.dp), color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(15f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The tip is trimmed first. A tip made only of spaces is hidden, and a shown tip
                // loses its outer spaces inside the parentheses.
                if (photoTip.trim().isNotEmpty()) Text("(${photoTip.trim()})", modifier = Modifier.padding(start = 6.dp), color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(10f).sp, maxLines = 1)
            }
            // The share action is hidden when billId is 0, and the title row then keeps only its
            // left group.
            if (billId != 0L) AlbumActionText(R.drawable.share_img, "分享车辆照片", onShareTap)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(photoHint, color = colorResource(R.color.color_8B8B8B), fontSize = getDisplayService().getFontSize(12f).sp, lineHeight = getDisplayService().getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The download action shares the hint's row, and the hint may wrap to two lines beside
            // it.
            if (billId != 0L) AlbumActionText(R.drawable.download, "下载车辆照片", onDownloadTap)
        }
    }
}

/**
 * Clickable icon-and-label pair used for the header actions. The whole row, icon included,
 * forwards the tap to onClick.
 */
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
    // Takes the full width. The 0.7 fraction then applies only to height, and only when the parent
    // gives a bounded height, centring the lock icon and text in that area.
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

/**
 * Hosts the sortable main grid and decides whether an add card is offered. The add card appears
 * only while the local node count is below photoLimit.
 */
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
    // Example: a limit of 20 with 19 nodes shows the add card, and with 20 nodes it does not. A
    // limit of 0 never shows it.
    val showUploadSlot = mainNodes.size < photoLimit

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 14.dp)
    ) {
        // The empty row is used only when there are no nodes and no add card either. With no nodes
        // but an add card, the grid is drawn with just the add card.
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

/**
 * Public wrapper that draws a panel of string-keyed items through InfoPanelGrid, left-aligned, and
 * forwards toggles unchanged.
 */
@Composable
fun CarTagPanel(
    items: List<PanelItem<String>>,
    activeItemId: String?,
    onToggleItem: (PanelItem<String>) -> Unit
) {
    InfoPanelGrid(
        items = items,
        activeItemId = activeItemId,
        onToggleItem = onToggleItem,
        horizontalAlignment = Alignment.Start
    )
}

/**
 * Lays out the add card and the main nodes on an absolute grid of four columns inside a Box of
 * computed height. Each node card animates to its cell and is wrapped in a DragSortableBox. The
 * cell size computed here must match the one DragSortableBox uses to turn finger movement into
 * index steps.
 */
@Composable
private fun AnimatedCarMainGrid(
    section: AlbumImageSection,
    mainNodes: List<AlbumImageNode>,
    showAddCard: Boolean,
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
    onMove: (Int, Int) -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
    ) {
        val gap = 8.dp
        // Four cards and three gaps fill the width. Example: a maxWidth of 344dp gives (344 - 24)
        // / 4 = 80dp per card, and the 0.75 factor makes it 60dp tall.
        val cardWidth = (maxWidth - gap * 3f) / 4f
        val cardHeight = 0.75f * cardWidth

        val addCardCount = if (showAddCard) 1 else 0

        // This is ceiling division with at least one row. Example: 5 nodes plus the add card make
        // 6 cells, so (6 + 3) / 4 = 2 rows. Zero cells still reserve one row.
        val rows =
            (((mainNodes.size + addCardCount) + 4 - 1) / 4)
                .coerceAtLeast(1)

        // Rows and the gaps between them, with no gap after the last row. Example: 2 rows of 60dp
        // give 60 * 2 + 8 = 128dp. The Box needs this fixed height because its children are placed
        // by offset and would not size it.
        val containerHeight =
            (cardHeight * rows.toFloat()) +
                    (gap * (rows - 1).toFloat())

        // Key of the node currently being dragged; it follows the finger without animation
        val sortGate = remember { mutableStateOf<String?>(null) }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(containerHeight)
        ) {

            /**
             * ===============================
             * 新增图片卡片（固定 index=0）
             * ===============================
             */
            if (showAddCard) {
                // The add card always occupies cell 0 at the top-left, which is why node cards and
                // drag indices below are shifted by addCardCount.
                val pos = gridPosition(
                    index = 0,
                    itemWidth = cardWidth,
                    itemHeight = cardHeight,
                    gap = gap
                )

                Box(
                    modifier = Modifier
                        .offset(pos.x, pos.y)
                        .width(cardWidth)
                ) {

                    // Taps on the add card are ignored while a drag is active. The lambda is
                    // rebuilt when dragging or the callback changes, so it never holds a stale
                    // flag.
                    val noDrag = remember(dragging, onChooseImageTap) {
                        {
                            if (!dragging) {
                                onChooseImageTap()
                            }
                        }
                    }

                    AddImageCard(cardWidth, noDrag)
                }
            }

            /**
             * ===============================
             * 排序图片
             * ===============================
             */
            mainNodes.forEachIndexed { index, node ->
                val key = node.stableKey()

                // Keying each card by its node keeps its remembered animations and drag state with
                // that node when the list is reordered, so a moved card animates from its old cell
                // instead of restarting at its new one.
                key(key) {
                    // The absolute cell is the list index plus the add card offset. Example: with
                    // an add card and 80 by 60dp cards, index 4 is cell 5, so x = 88dp and y =
                    // 68dp.
                    val pos = gridPosition(
                        index = index + addCardCount,
                        itemWidth = cardWidth,
                        itemHeight = cardHeight,
                        gap = gap
                    )

                    // The 300ms tweens move a card smoothly whenever a preview move changes its
                    // index.
                    val animX by animateDpAsState(
                        targetValue = pos.x,
                        animationSpec = tween(300),
                        label = "CarAlbumSortX"
                    )

                    val animY by animateDpAsState(
                        targetValue = pos.y,
                        animationSpec = tween(300),
                        label = "CarAlbumSortY"
                    )

                    // True only for the card whose long-press drag is active, as set by dragStart
                    // and cleared by dragEnd.
                    val selected = sortGate.value == key

                    // The dragged card jumps straight to its new cell because DragSortableBox
                    // subtracts the same cell step from its finger offset at that moment. The two
                    // changes cancel, and the card stays under the finger instead of animating
                    // away from it.
                    val moveX = if (selected) pos.x else animX
                    val moveY = if (selected) pos.y else animY

                    val modifier = Modifier
                        .offset(moveX, moveY)
                        .width(cardWidth)

                    // These are remembered per key, so each card writes its own key into sortGate
                    // and clears it when its drag stops or is cancelled.
                    val dragStart = remember(key) {
                        {
                            sortGate.value = key
                        }
                    }

                    val dragEnd = remember(key) {
                        {
                            sortGate.value = null
                        }
                    }

                    // The index passed here is the position in mainNodes, not the grid cell.
                    // gridOffset lets DragSortableBox convert it to a cell when working out row
                    // and column changes. itemCount limits targets to the nodes and excludes the
                    // add card.
                    DragSortableBox(
                        modifier = modifier,
                        enabled = canDragSort,
                        index = index,
                        itemCount = mainNodes.size,
                        gridOffset = addCardCount,
                        cellWidth = cardWidth,
                        cellHeight = cardHeight,
                        onDragStateChange = onDragStateChange,
                        onPreviewMove = onPreviewMove,
                        onMove = onMove,
                        onDragStart = dragStart,
                        onDragStop = dragEnd
                    ) {
                        // The card receives the list index as its visual position, so whichever
                        // node currently sits first is the one treated as the cover.
                        AlbumImageCard(
                            node = node,
                            index = index,
                            isDeleteMode = isDeleteMode,
                            canModifyCurrentTab = canModifyCurrentTab,
                            section = section,
                            dragging = dragging,
                            onImageTap = onImageTap,
                            onUploadRetryTap = onUploadRetryTap,
                            isSelected = isSelected,
                            getUploadState = getUploadState,
                            onImageLoadStateChange = onImageLoadStateChange
                        )
                    }
                }
            }

        }
    }
}

/** 将 s 设为当前选中项。 */
fun animatedCarMainGridSelect(s: String, state: MutableState<String>) {
    animatedCarMainGridSetSelected(state, s)
}

/** 仅当当前选中项为 s 时清空选中。 */
fun animatedCarMainGridClearIfSelected(s: String, state: MutableState<String>) {
    if (animatedCarMainGridSelected(state) == s) {
        animatedCarMainGridSetSelected(state, null)
    }
}

/**
 * Draws a main-album tile through CarImageCard with the first-image tag turned on. visualIndex is
 * the list index and the callbacks are keyed by the section source and the node's sourceIndex. The
 * selection and upload state are looked up here at composition time.
 */
@Composable
fun animatedCarMainGridCard(
    section: AlbumImageSection,
    node: AlbumImageNode,
    index: Int,
    dragging: Boolean,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    isSelected: (source: String, index: Int) -> Boolean,
    getUploadState: (source: String, nodeIndex: Int) -> AlbumUploadState,
    onImageTap: (source: String, index: Int) -> Unit,
    onUploadRetryTap: () -> Unit,
    onImageLoadStateChange: (source: String, index: Int, loaded: Boolean, error: Throwable?) -> Unit,
) {
    // The callbacks get source and sourceIndex, not the visual index, so they still point at the
    // same image after a reorder.
    CarImageCard(
        source = section.source, sourceIndex = node.sourceIndex,
        imageUrl = node.imageUrl(),
        thumbUrl = node.thumbUrl(),
        visualIndex = index,
        showFirstTag = true,
        dragging = dragging,
        isDeleteMode = isDeleteMode,
        canModifyCurrentTab = canModifyCurrentTab,
        selected = isSelected(section.source, node.sourceIndex),
        uploadState = getUploadState(section.source, node.sourceIndex),
        onImageTap = onImageTap, onUploadRetryTap = onUploadRetryTap,
        onImageLoadStateChange = onImageLoadStateChange,
    )
}

/**
 * Read-only section: a title with a counter, an optional tip, then either the empty row or a
 * four-column grid of image cards. There is no add card, drag or first-image tag here.
 */
@Composable
private fun CarImageSection(
    section: AlbumImageSection,
    dragging: Boolean,
    isDeleteMode: Boolean,
    canModifyCurrentTab: Boolean,
    onImageTap: (source: String, index: Int) -> Unit,
    onUploadRetryTap: () -> Unit,
    isSelected: (source: String, index: Int) -> Boolean,
    getUploadState: (source: String, nodeIndex: Int) -> AlbumUploadState,
    onImageLoadStateChange: (source: String, index: Int, loaded: Boolean, error: Throwable?) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The counter comes from the section itself, its node count over section.max, unlike
            // the main header, which uses values passed in.
            Text(
                text = section.title + " (${section.nodes.size}/${section.max})",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15.0f).sp
            )
            if (section.tip.trim().isNotEmpty()) {
                Text(
                    text = "(" + section.tip.trim() + ")",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12.0f).sp,
                )
            }
        }
        // An empty section shows the empty row and no grid, so no spacer is added above it.
        if (section.nodes.isEmpty()) {
            EmptyAlbumRow()
        } else {
            Spacer(modifier = Modifier.height(10.dp))
            // The index given by the grid is used to read the node, and each card is keyed by the
            // node's sourceIndex for selection and upload lookups.
            FourColumnGrid(itemCount = section.nodes.size) { i, _ ->
                val node = section.nodes.get(i)
                CarImageCard(
                    source = section.source,
                    sourceIndex = node.sourceIndex,
                    imageUrl = node.imageUrl(),
                    thumbUrl = node.thumbUrl(),
                    dragging = dragging,
                    isDeleteMode = isDeleteMode,
                    canModifyCurrentTab = canModifyCurrentTab,
                    selected = isSelected(section.source, node.sourceIndex),
                    uploadState = getUploadState(section.source, node.sourceIndex),
                    onImageTap = onImageTap, onUploadRetryTap = onUploadRetryTap,
                    onImageLoadStateChange = onImageLoadStateChange,
                )
            }
        }
    }
}

// Lays out the title row with its tip, the description line and the video grid.
@Composable
private fun CarVideoSection(
    title: String,
    tip: String,
    desc: String,
    videoUrl: String,
    uploading: Boolean,
    uploadFailed: Boolean,
    uploadProgress: Int,
    onVideoTap: (String) -> Unit,
) {
    // Column of header row, optional description and a single video cell, spaced like the image
    // sections.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 6.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp
            )
            // The tip is trimmed before the blank check and when shown, so surrounding spaces
            // never appear inside the parentheses.
            if (tip.trim().isNotBlank()) {
                Text(
                    text = "(${tip.trim()})",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(10f).sp,
                )
            }
        }

        // The description is shown only when it has non-space content, but it is drawn untrimmed
        // and may wrap.
        if (desc.trim().isNotBlank()) {
            Text(
                text = desc,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(12f).sp,
                lineHeight = displayService.getFontSize(14f).sp,
            )
        }

        // The grid gets one item and the item is told lastIndex 0, so it lays out a single
        // video. An upload overlay is attached only while uploading, and is null otherwise. When
        // the upload failed, the overlay's first and fourth arguments turn false, but the progress
        // value is still passed through.
        Spacer(modifier = Modifier.height(10.dp))
        // The lambda's second argument is the cell width computed by FourColumnGrid, about a
        // quarter of the row, and it is forwarded as spacing. With one item there is a single row
        // whose other three cells are spacers.
        FourColumnGrid(
            itemCount = 1
        ) { index, gap ->
            VideoItem(
                filePath = videoUrl,
                index = index,
                lastIndex = 0,
                spacing = gap,
                onClick = onVideoTap,
                onLongPress = null,
                uiState = AlbumUiState(uploadOverlay = if(uploading) AlbumUploadOverlay(!uploadFailed, uploadProgress, null, !uploadFailed) else null),
            )
        }
    }
}

// Draws a car video tile: the cover (or an upload placeholder when empty),
// with an upload progress or upload failure overlay on top.
@Composable
internal fun CarVideoSection(
    url: String,
    uploading: Boolean,
    onPreview: (String) -> Unit,
    uploadFailed: Boolean = false,
    progress: Int = 0,
    modifier: Modifier = Modifier,
    containerWidth: Dp = 0.dp
) {
    // Tile at a 4:3 ratio. With a video path it gets rounded corners and a grey backing; with an
    // empty path it has square corners and no backing, so the upload image below fills the tile.
    // The tile cannot be tapped while uploading, but it can be tapped in every other state,
    // including failure.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(if (url.isBlank()) 0.dp else 4.dp))
            .background(
                if (url.isNotBlank()) colorResource(R.color.color_F0F0F0) else Color.Transparent
            )
            .clickable(enabled = !uploading) {
                // The path is passed as it is, so an empty tile calls onPreview with an empty
                // string, and the caller tells the cases apart.
                onPreview(url)
            },
        contentAlignment = Alignment.Center
    ) {
        // The cover model comes from videoCover, so a remote path loads a snapshot frame and a
        // local path loads the file itself. The same empty drawable covers loading, error and
        // null.
        if (url.isNotBlank()) {
            AsyncImage(
                model = videoCover(url),
                contentDescription = null,
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The play icon appears only on a settled video, with no upload running and no failure
            // shown.
            if (!uploading && !uploadFailed) {
                Image(
                    painter = painterResource(R.drawable.audio_play),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp)
                )
            }
        } else {
            // Placeholder shown when no video is set. It is stretched to the whole tile.
            Image(
                painter = painterResource(R.drawable.upload_add),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        // The two overlays exclude each other, and uploading takes priority. If both flags are
        // true, only the progress overlay is shown.
        if (uploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center
            ) {
                // Progress is clamped before display, so 130 shows as "100%" and -5 as "0%".
                Text(
                    text = "${progress.coerceIn(0, 100)}%",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        } else if (uploadFailed) {
            // The failure overlay has no click handler of its own, so a tap reaches the tile's
            // clickable and calls onPreview with the current path.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "上传失败\n点击重试",
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = displayService.getFontSize(14f).sp
                )
            }
        }
    }
}

@Composable
private fun CarImageCard(
    source: String,
    sourceIndex: Int,
    imageUrl: String,
    thumbUrl: String,
    visualIndex: Int = -1,
    showFirstTag: Boolean = false,
    dragging: Boolean = false,
    isDeleteMode: Boolean = false,
    canModifyCurrentTab: Boolean = false,
    selected: Boolean = false,
    uploadState: AlbumUploadState = AlbumUploadState(),
    onImageTap: (String, Int) -> Unit = { _, _ -> },
    onUploadRetryTap: () -> Unit = {},
    onImageLoadStateChange: (String, Int, Boolean, Throwable) -> Unit = { _, _, _, _ -> },
) {
    // The thumbnail is preferred. imageThumb returns an empty string only for an empty URL, so in
    // that case the full URL, also empty, is used.
    val displayUrl = thumbUrl.ifBlank { imageUrl }
    // The flag is recreated as false whenever either URL changes, so a new image always starts by
    // requesting displayUrl.
    val showTagState = remember(imageUrl, displayUrl) {
        mutableStateOf(false)
    }
    // While the flag read through isTagVisible is false, the thumbnail URL is loaded; once it is
    // true, the full imageUrl is requested instead.
    val requestedUrl = if (isTagVisible(showTagState)) imageUrl else displayUrl
    // The tap action is rebuilt when any value it forwards changes, so onCardTapAction always
    // receives the current drag, delete mode, permission and upload state.
    val onCardTap = remember(dragging, isDeleteMode, canModifyCurrentTab, source, uploadState, onImageTap, sourceIndex) {
        {
            onCardTapAction(
                dragging = dragging,
                isDeleteMode = isDeleteMode,
                canModifyCurrentTab = canModifyCurrentTab,
                source = source,
                uploadState = uploadState,
                onImageTap = onImageTap,
                sourceIndex = sourceIndex,
            )
        }
    }

    // The whole card is clickable, and overlays added later in this Box draw on top of the image
    // in order: first tag, upload mask, delete checkbox, failure panel.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable(onClick = onCardTap),
        contentAlignment = Alignment.TopStart,
    ) {
        // An empty URL skips image loading completely and leaves only the grey background and
        // overlays.
        if (imageUrl.isNotBlank()) {
            val emptyImageError = painterResource(R.drawable.empty)
            val emptyImageFallback = painterResource(R.drawable.empty)
            // Remembered by callback and identity, so AsyncImage gets a stable success handler
            // until the image's source or index changes.
            val imageOnSuccess = remember(onImageLoadStateChange, source, sourceIndex) {
                { result: AsyncImagePainter.State.Success ->
                    onImageSuccess(
                        onImageLoadStateChange = onImageLoadStateChange,
                        source = source,
                        sourceIndex = sourceIndex,
                        result = result,
                    )
                }
            }
            // The error handler is rebuilt whenever the URLs change, and onImageError gets the
            // flag state together with both URLs and the identity of the image.
            val imageOnError = remember(onImageLoadStateChange, showTagState, displayUrl, imageUrl, source, sourceIndex) {
                { result: AsyncImagePainter.State.Error ->
                    onImageError(
                        displayUrl = displayUrl,
                        imageUrl = imageUrl,
                        source = source,
                        sourceIndex = sourceIndex,
                        onImageLoadStateChange = onImageLoadStateChange,
                        showTagState = showTagState,
                        result = result,
                    )
                }
            }
            // Only error and fallback painters are set, so the grey background shows while the
            // image loads.
            AsyncImage(
                model = requestedUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                error = emptyImageError,
                fallback = emptyImageFallback,
                onSuccess = imageOnSuccess,
                onError = imageOnError,
                contentScale = ContentScale.Crop,
            )
        }
        // The cover tag needs showFirstTag, the first visual position and no active drag, so it is
        // hidden on every card while any drag runs.
        if (showFirstTag && visualIndex == 0 && !dragging) {
            Image(
                painter = painterResource(R.drawable.first_img),
                contentDescription = null,
                modifier = Modifier
                    .width(44.dp)
                    .height(30.dp),
                contentScale = ContentScale.FillBounds,
            )
        }
        // The dimming mask covers only the "waiting" and "uploading" states. Its opacity comes
        // from maskOpacity, so the card gets lighter as progress grows.
        if (setOf("waiting", "uploading").contains(uploadState.status)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = uploadState.maskOpacity())),
                contentAlignment = Alignment.Center,
            ) {
                // percentText is shown as given by the upload state, not formatted here.
                Text(
                    text = uploadState.percentText,
                    color = colorResource(R.color.color_FFFFFF),
                    fontSize = displayService.getFontSize(12f).sp,
                )
            }
        }
        // The selection mark is drawn only when delete mode is on and the current tab can be
        // modified. In every other case selected has no visible effect.
        if (isDeleteMode && canModifyCurrentTab) {
            Image(
                painter = painterResource(
                    if (selected) R.drawable.select else R.drawable.unselect
                ),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 6.dp, end = 6.dp)
                    .size(20.dp),
            )
        }
        // The two error states share one overlay. "loaderr" gets the load-failure title and
        // "uperr" the upload-failure title.
        if (uploadState.status == "loaderr" || uploadState.status == "uperr") {
            val failTitle = if (uploadState.status == "loaderr") "加载失败" else "上传失败"
            // This overlay has its own clickable, so a tap on a failed card calls onUploadRetryTap
            // and not the card's onCardTap.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable(onClick = onUploadRetryTap),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = failTitle,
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

// Lays out a four-column grid of items, with each item's width derived from the available
// width and a fixed spacing. Empty cells in the last row are filled with spacers.
@Composable
fun FourColumnGrid(
    itemCount: Int,
    itemContent: @Composable (index: Int, itemWidth: Dp) -> Unit
) {
    // Each row is a Row of four fixed-width cells, so items line up in columns whatever the
    // content height. itemContent receives the item index and the computed cell width.
    BoxWithConstraints {
        val cols = 4
        val gap = 8.dp
        // Example: a maxWidth of 344dp with three 8dp gaps gives (344 - 24) / 4 = 80dp per cell.
        val itemWidth = (maxWidth - gap * (cols - 1)) / cols

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(gap)
        ) {
            // This is ceiling division. Example: 6 items give (6 + 3) / 4 = 2 rows, and 0 items
            // give no rows and an empty column.
            val rows = (itemCount + cols - 1) / cols
            for (row in 0 until rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until cols) {
                        // The index runs row-major. Row 1, column 1 is index 5, so with 6 items
                        // the second row holds items 4 and 5 followed by two spacers.
                        val index = row * cols + col
                        if (index < itemCount) {
                            Box(modifier = Modifier.width(itemWidth), contentAlignment = Alignment.TopStart) {
                                itemContent(index, itemWidth)
                            }
                        } else {
                            // Filler cells keep their width so the last row's items stay in the
                            // left-hand columns instead of spreading out.
                            Spacer(Modifier.width(itemWidth))
                        }
                    }
                }
            }
        }
    }
}

// A grid cell that can be picked up with a long press and dragged to reorder it.
// The grid is four columns wide; gridOffset is the absolute position of the first item.
@Composable
private fun DragSortableBox(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    index: Int,
    itemCount: Int,
    gridOffset: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    onDragStateChange: (Boolean) -> Unit,
    onPreviewMove: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onDragStart: () -> Unit,
    onDragStop: () -> Unit,
    content: @Composable () -> Unit
) {
    // Long-press drag handler for one main-grid cell. It turns finger movement into index steps,
    // reports each step through onPreviewMove and reports the whole move once through onMove at
    // the end. It also keeps its visual offset so the cell stays under the finger while the grid
    // moves it between cells.
    val density = LocalDensity.current
    // The gesture coroutine is not restarted when the index or callbacks change, so it reads them
    // through these holders to always see the latest values after a preview move recomposes the
    // grid.
    val latestIndex = rememberUpdatedState(index)
    val latestOnDragStateChange = rememberUpdatedState(onDragStateChange)
    val latestOnPreviewMove = rememberUpdatedState(onPreviewMove)
    val latestOnMove = rememberUpdatedState(onMove)
    val latestOnDragStart = rememberUpdatedState(onDragStart)
    val latestOnDragStop = rememberUpdatedState(onDragStop)
    // The per-drag state lives in this composable. Because the caller keys each cell by node, this
    // state moves with the node when the list is reordered mid-drag.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    var dragStartIndex by remember { mutableStateOf(-1) }
    var dragCurrentIndex by remember { mutableStateOf(-1) }
    var isDragging by remember { mutableStateOf(false) }
    // One step is a cell plus the 8dp gap AnimatedCarMainGrid uses. When the index changes, the
    // offset drops by the real cell change. Example with an add card: index 2 (cell 3, row 0,
    // column 3) moving to index 3 (cell 4, row 1, column 0) gets three steps added to x and one
    // step taken from y, because the move wraps to a new row.
    val stepXPx = with(density) { (cellWidth + 8.dp).toPx() }
    val stepYPx = with(density) { (cellHeight + 8.dp).toPx() }
    Box(
        modifier = modifier
            .then(
                if (enabled) {
                    // The handler restarts when the item count, cell steps or grid offset change,
                    // because onDrag captures them directly. On start it calls Uni.vibrateShort(),
                    // records the current index as both start and current, clears the offset and
                    // raises both drag callbacks.
                    Modifier.pointerInput(itemCount, stepXPx, stepYPx, gridOffset) {
                        // On each drag event the offset is rounded to whole steps. Example: a step
                        // of 88px and an x offset of 100px give column +1 and row 0, so the target
                        // is current + 1, clamped to the last item. With 5 items and a current
                        // index of 4 the target clamps back to 4 and nothing moves. Each step
                        // moves one list entry through onPreviewMove, then the current index is
                        // updated.
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                Uni.vibrateShort()
                                dragStartIndex = latestIndex.value
                                dragCurrentIndex = latestIndex.value
                                dragOffset = Offset.Zero
                                isDragging = true
                                latestOnDragStart.value()
                                latestOnDragStateChange.value(true)
                            },
                            onDragCancel = {
                                if (dragStartIndex in 0 until itemCount && dragCurrentIndex in 0 until itemCount && dragStartIndex != dragCurrentIndex) {
                                    // A cancelled drag undoes its previews by moving the item from
                                    // its current index back to where it started. onMove is never
                                    // called, so the owner sees no change.
                                    latestOnPreviewMove.value(dragCurrentIndex, dragStartIndex)
                                }
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop.value()
                                latestOnDragStateChange.value(false)
                            },
                            onDragEnd = {
                                val from = dragStartIndex
                                val to = dragCurrentIndex
                                dragOffset = Offset.Zero
                                dragStartIndex = -1
                                dragCurrentIndex = -1
                                isDragging = false
                                latestOnDragStop.value()
                                latestOnDragStateChange.value(false)
                                if (from in 0 until itemCount && to in 0 until itemCount && from != to) {
                                    // The drag flags are cleared before the owner is told, so
                                    // Car's dragging flag is already false when the owner
                                    // republishes sections. A drag that ends where it began
                                    // produces no onMove call.
                                    latestOnMove.value(from, to)
                                }
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragOffset += dragAmount
                                if (dragCurrentIndex !in 0 until itemCount) return@detectDragGesturesAfterLongPress
                                val dropCol = (dragOffset.x / stepXPx).roundToInt()
                                val dropRow = (dragOffset.y / stepYPx).roundToInt()
                                val targetIndex = (dragCurrentIndex + dropRow * 4 + dropCol).coerceIn(0, itemCount - 1)
                                if (targetIndex == dragCurrentIndex) return@detectDragGesturesAfterLongPress
                                val fromAbs = dragCurrentIndex + gridOffset
                                val toAbs = targetIndex + gridOffset
                                val fromRow = fromAbs / 4
                                val fromCol = fromAbs % 4
                                val toRow = toAbs / 4
                                val toCol = toAbs % 4
                                dragOffset -= Offset(
                                    stepXPx * (toCol - fromCol),
                                    stepYPx * (toRow - fromRow)
                                )
                                latestOnPreviewMove.value(dragCurrentIndex, targetIndex)
                                dragCurrentIndex = targetIndex
                            }
                        )
                    }
                } else {
                    // When sorting is disabled, no gesture handler is attached. The offset stays
                    // zero and the cell keeps its normal size and layer.
                    Modifier
                }
            )
            .offset { IntOffset(dragOffset.x.roundToInt(), dragOffset.y.roundToInt()) }
            .graphicsLayer {
                // The lifted cell grows by 5% and gets a higher zIndex, so it draws above the
                // cells it passes over. The offset is read inside the placement lambda, so finger
                // movement moves the cell without recomposing it.
                val scale = if (isDragging) 1.05f else 1f
                scaleX = scale
                scaleY = scale
            }
            .zIndex(if (isDragging) 2f else 0f)
    ) {
        content()
    }
}

private fun readDragOffset(state: MutableState<Offset>): Offset = state.value

private fun writeDragOffset(state: MutableState<Offset>, value: Offset) { state.value = value }

private fun readDragIndex(state: MutableState<Int>): Int = state.value

private fun writeDragIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readTargetIndex(state: MutableState<Int>): Int = state.value

private fun writeTargetIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readDragging(state: MutableState<Boolean>): Boolean = state.value

private fun writeDragging(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun Modifier.dragIntOffset(state: MutableState<Offset>): Modifier = offset {
    val value = readDragOffset(state)
    IntOffset(value.x.roundToInt(), value.y.roundToInt())
}

private fun Modifier.dragAlpha(state: MutableState<Boolean>): Modifier = graphicsLayer {
    alpha = if (readDragging(state)) 0.95f else 1f
}

// Cells are laid out in four columns, each step being the cell size plus the gap.
private fun gridPosition(index: Int, itemWidth: Dp, itemHeight: Dp, gap: Dp): GridCellPosition = GridCellPosition(
    (itemWidth + gap) * (index % 4),
    (itemHeight + gap) * (index / 4)
)

private fun alwaysFalse(label: String, index: Int): Boolean = false

/**
 * The lookup uses the fixed source label "car" with each node's sourceIndex, not the section's own
 * source. One node in the waiting or uploading state is enough to block drag sorting.
 */
private fun List<AlbumImageNode>.hasUploadingMain(getUploadState: (String, Int) -> AlbumUploadState): Boolean = any { node ->
    getUploadState("car", node.sourceIndex).status in setOf("waiting", "uploading")
}

/**
 * The URL is trimmed, so whitespace around a stored URL changes neither the blank checks nor the
 * requested address.
 */
private fun AlbumImageNode.imageUrl(): String = item.url.trim()

/**
 * The thumbnail is derived from the trimmed URL. For local paths imageThumb returns it unchanged,
 * so thumbnail and full image are the same.
 */
private fun AlbumImageNode.thumbUrl(): String = imageThumb(imageUrl())

/**
 * The key combines sourceIndex, the untrimmed URL and sortIndex, so it stays the same when only
 * the node's position in the list changes.
 */
private fun AlbumImageNode.stableKey(): String = "${sourceIndex}_${item.url}_${item.sortIndex}"

/**
 * Opacity falls as progress rises and is clamped to the range 0.4 to 0.9. A progress of 0 gives 1,
 * clamped to 0.9; 0.25 gives 0.75; any progress of 0.6 or more gives 0.4.
 */
private fun AlbumUploadState.maskOpacity(): Float = (1f - progress).coerceIn(0.4f, 0.9f)

// Remote images get the OSS thumbnail style appended; local paths are returned unchanged.
private fun imageThumb(url: String): String {
    // An empty URL stays empty. CarImageCard relies on this to fall back to the full URL through
    // ifBlank.
    if (url.isBlank()) return ""
    // Anything not starting with an http or https scheme, such as a local file path, gets no
    // processing parameter.
    if (!url.isRemoteUrl()) return url
    // A URL that already has a query string gets the style parameter after an ampersand, otherwise
    // after a question mark, so the existing parameters are kept.
    return if (url.contains("?")) "${url}&x-oss-process=style/suoluetu-sm" else "${url}?x-oss-process=style/suoluetu-sm"
}

// Remote videos get an OSS snapshot frame as cover; local paths are returned unchanged.
private fun videoCover(url: String): String {
    // An empty path gives an empty model, which AsyncImage in the video tile shows through its
    // fallback painter.
    if (url.isBlank()) return ""
    if (!url.isRemoteUrl()) return url
    val suffix = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
    // The snapshot parameters are joined to the URL with the same ampersand or question-mark rule
    // as the thumbnail style.
    return if (url.contains("?")) "$url&$suffix" else "$url?$suffix"
}

/**
 * The scheme check is case-sensitive, so a URL written with an upper-case scheme counts as local
 * and is left unchanged.
 */
private fun String.isRemoteUrl(): Boolean = startsWith("https://") || startsWith("http://")

private fun setImageList(state: MutableState<List<AlbumImageNode>>, value: List<AlbumImageNode>) { state.value = value }

private fun setStringValue(state: MutableState<String>, value: String) { state.value = value }

private fun readDpFirst(state: State<Dp>): Dp = state.value

private fun readDpSecond(state: State<Dp>): Dp = state.value

private fun readIndex(state: State<Int>): Int = state.value

private fun readOnToggle(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

private fun readOnSwap(state: State<(Int, Int) -> Unit>): (Int, Int) -> Unit = state.value

private fun readOnMove(state: State<(Int, Int) -> Unit>): (Int, Int) -> Unit = state.value

private fun readOnStart(state: State<() -> Unit>): () -> Unit = state.value

private fun readOnEnd(state: State<() -> Unit>): () -> Unit = state.value
