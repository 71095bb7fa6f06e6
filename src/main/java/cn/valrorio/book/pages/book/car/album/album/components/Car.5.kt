package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlin.ranges.coerceAtLeast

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
        // Four columns with three gaps between them: at 360dp wide, each card is (360 - 24) / 4 =
        // 84dp wide and 63dp tall.
        val cardWidth = (maxWidth - gap * 3f) / 4f
        val cardHeight = 0.75f * cardWidth

        val addCardCount = if (showAddCard) 1 else 0

        // Ceiling division by four columns, so 5 images plus the add card give 6 cells and 2 rows.
        // With no images and no add card it still reserves one row.
        val rows =
            (((mainNodes.size + addCardCount) + 4 - 1) / 4)
                .coerceAtLeast(1)

        // Gaps fall only between rows, so 2 rows of 63dp give 63 * 2 + 8 = 134dp.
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
                val pos = gridPosition(
                    index = 0,
                    cellWidth = cardWidth,
                    cellHeight = cardHeight,
                    gap = gap
                )

                Box(
                    modifier = Modifier
                        .offset(pos.x, pos.y)
                        .width(cardWidth)
                ) {

                    // Taps on the add card are ignored while a drag is in progress. Keying on
                    // `dragging` rebuilds the lambda so it sees the current value.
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

                // Keying by the node's stable key keeps each card's animation state with its node
                // after a reorder, so a moved card slides from its old slot instead of jumping.
                key(key) {
                    val pos = gridPosition(
                        index = index + addCardCount,
                        cellWidth = cardWidth,
                        cellHeight = cardHeight,
                        gap = gap
                    )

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

                    val selected = sortGate.value == key

                    // The dragged card skips the animation and sits at its target slot each frame,
                    // so it doesn't trail behind the finger while the other cards slide into
                    // place.
                    val moveX = if (selected) pos.x else animX
                    val moveY = if (selected) pos.y else animY

                    val modifier = Modifier
                        .offset(moveX, moveY)
                        .width(cardWidth)

                    // Marks this card as the dragged one until `dragEnd` clears it.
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

                    DragSortableBox(
                        modifier = modifier,
                        enabled = canDragSort,
                        index = index,
                        total = mainNodes.size,
                        addCardCount = addCardCount,
                        cardWidth = cardWidth,
                        cardHeight = cardHeight,
                        onDragStateChange = onDragStateChange,
                        onPreviewMove = onPreviewMove,
                        onMove = onMove,
                        onDragStart = dragStart,
                        onDragEnd = dragEnd
                    ) {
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
