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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.Uni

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
    val columnGap = 8.dp
    val rowGap = 15.dp
    // Four columns share the width minus three 8dp gaps. For example, a 360dp width gives (360 -
    // 24) / 4 = 84dp per cell.
    val cellWidth = (maxWidth - columnGap * 3f) / 4f
    // Cards are three quarters as tall as they are wide, so an 84dp cell gives 63dp, or 92dp with
    // the extra 29dp.
    val cardHeight = (cellWidth * 0.75f) + if (hasExtraHeight) 29.dp else 0.dp
    val nodeCount = section.nodes.size + if (hasLeadingCard) 1 else 0
    // This is ceiling division by four, with at least one row so an empty section still reserves
    // one card's height. Five nodes plus the leading card give (6 + 3) / 4 = 2 rows.
    val rowCount = ((nodeCount + 3) / 4).coerceAtLeast(1)
    // There is one fewer row gap than rows. Two 63dp rows give 63 * 2 + 15 = 141dp.
    val totalHeight = cardHeight * rowCount + rowGap * (rowCount - 1)
    // Holds the stable key of the card whose action is currently revealed, or null when none is.
    val targetKey = remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(totalHeight),
        contentAlignment = Alignment.TopStart
    ) {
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
                            focusManager.clearFocus(true)
                            Uni.hideKeyboard()
                            // This passes -1 as the index, which no node index uses, and only
                            // outside editing.
                            onSortChanged(section.key, -1)
                        }
                    }
                )
            }
        }

        section.nodes.forEachIndexed { index, node ->
            val stableKey = otherStableKey(node)
            // Keying by the node's stable key keeps each card's animation state with its node when
            // sorting reorders the list. The card then slides from its old slot instead of
            // restarting at the new one.
            key(stableKey) {
                // Node positions start one slot later when the leading card takes slot 0.
                val targetPosition = otherGridPosition(
                    index = index + if (hasLeadingCard) 1 else 0,
                    cellWidth = cellWidth,
                    cellHeight = cardHeight,
                    columnGap = columnGap,
                    rowGap = rowGap
                )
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
                // While this card's action is revealed, it sits exactly on its target slot rather
                // than trailing the 300ms animation.
                val xPosition = if (targetKey.value == stableKey) targetPosition.x else animatedX
                val yPosition = if (targetKey.value == stableKey) targetPosition.y else animatedY

                // itemCount counts only nodes, and offset tells the drag logic that slot 0 belongs
                // to the leading card.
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
