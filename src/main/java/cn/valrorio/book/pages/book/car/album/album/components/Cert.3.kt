package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
    val gap = 8.dp
    // Four columns share three gaps. For example, a maxWidth of 344dp gives (344 - 24) / 4 = 80dp
    // cells, and with the 3:4 ratio below each cell is 60dp tall.
    val cellWidth = (maxWidth - gap * 3) / 4
    val cellHeight = cellWidth * (3f / 4f)
    val totalCells = section.nodes.size + if (showAddCard) 1 else 0
    // Ceiling division by four, e.g. 5 cells give 2 rows. An empty section still reserves one row,
    // so the grid never collapses to zero height.
    val rowCount = ((totalCells + 3) / 4).coerceAtLeast(1)
    // Gaps fall only between rows. With 2 rows of 60dp this gives 2 * 60 + 8 = 128dp.
    val gridHeight = cellHeight * rowCount + gap * (rowCount - 1)
    // Holds the key of the card being dragged, or null when no drag is active.
    val draggedKeyState = remember { mutableStateOf<String?>(null) }

    Box(modifier = Modifier.fillMaxWidth().height(gridHeight), contentAlignment = Alignment.TopStart) {
        if (showAddCard) {
            val addPosition = certGridPosition(0, cellWidth, cellHeight, gap)
            Box(
                modifier = Modifier
                    .offset(x = addPosition.x, y = addPosition.y)
                    .width(cellWidth),
                contentAlignment = Alignment.TopStart
            ) {
                // Taps are ignored in read-only mode.
                AddCertImageCard(cellWidth) { if (!readOnly) onSelectSection(section.key) }
            }
        }
        section.nodes.forEachIndexed { index, node ->
            val itemKey = certStableKey(node)
            // Keying by the node's stable key keeps each card's animation state attached to its
            // node when the order changes, so cards slide instead of jumping.
            key(itemKey) {
                // Nodes start one slot later when the add card holds slot 0.
                val gridPosition = certGridPosition(index + if (showAddCard) 1 else 0, cellWidth, cellHeight, gap)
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
                val displayX = if (isDragged) gridPosition.x else animatedX
                val displayY = if (isDragged) gridPosition.y else animatedY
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
                            // Clears only if this card is still the dragged one, so an older drag
                            // ending cannot cancel a newer drag.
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
