package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
    // Equal or negative indices leave the preview untouched. An unknown key or an index past the
    // end still reassigns the list, with every section unchanged.
    if (from == to || from < 0 || to < 0) return
    // If both lists are empty, the preview stays empty.
    val base = previewSections.value.ifEmpty { sections }
    previewSections.value = base.map { section ->
        if (section.key == sectionKey && from in section.nodes.indices && to in section.nodes.indices) {
            val nodes = section.nodes.toMutableList()
            // The removal shifts later items down, so "to" indexes the final list: [A,B,C,D] moved
            // from 0 to 2 gives [B,C,A,D]. Since "to" was checked against the original size, it is
            // still a valid insert position.
            nodes.add(to, nodes.removeAt(from))
            section.copy(nodes = nodes)
        } else {
            section
        }
    }
}

private fun commitMoveSectionNodes(
    onMoveSectionNodes: (String, Int, Int) -> Unit,
    sectionKey: String,
    from: Int,
    to: Int
) {
    // This is the same guard as the preview move, so both ignore the same moves. Upper bounds are
    // not checked here.
    if (from == to || from < 0 || to < 0) return
    onMoveSectionNodes(sectionKey, from, to)
}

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
    // This is false once the section holds max nodes, and always false when max is zero or less.
    val canAddMore = section.nodes.size < section.max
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
        // The empty row appears only when there are no nodes and nothing can be added. Otherwise
        // the grid shows, even if it holds just the add card.
        if (section.nodes.isEmpty() && !canAddMore) {
            EmptyCertRow()
        } else {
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
        // A section value that differs from the previous one, such as a reordered copy, crossfades
        // over 180ms.
        AnimatedContent(
            targetState = section,
            transitionSpec = {
                fadeIn(animationSpec = tween(180)) togetherWith
                    fadeOut(animationSpec = tween(180))
            },
            label = "cert-section-grid"
        ) { section ->
            val imageBoxHeight = 174.dp / 135f
            val certCellHeight = imageBoxHeight
            // Three columns share two 1dp gaps, so a 302dp width gives 100dp cells.
            val autoCellSize = (maxWidth - 2.dp) / 3
            val gridCellHeight = autoCellSize.coerceAtMost(certCellHeight)
            // The add card is never larger than a grid cell.
            val addCardCellSize = ImageCardDefaultSize.coerceAtMost(gridCellHeight)
            // The height always fits four rows and three 1dp gaps, whatever the node count. With
            // 100dp cells that is 403dp.
            val certGridTotalHeight = gridCellHeight * 4 + 3.dp

            // Exactly one of cellSize and fixedCellHeight is non-null, chosen by whether the add
            // card shows. Item keys come from the attachment id or the local uri, so a tile keeps
            // its identity while indices change during a drag.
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
                // Selection shows only in delete mode on a modifiable tab. Every unselected tile
                // is dimmed then.
                MediaTileScaffold(
                    selected = tileSelected,
                    dimmed = isDeleteMode && canModifyCurrentTab && !tileSelected,
                    selectable = canModifyCurrentTab,
                    onTap = { onImageTap(section.key, index) }
                ) {
                    when (node) {
                        is AlbumImageNode.Server -> ServerImageTile(
                            server = node.server,
                            onTap = { onImageTap(section.key, index) },
                            onLoadStateChange = { success, throwable ->
                                if (section.key == "cert-1") {
                                    // Only the "cert-1" section forwards image load results. Other
                                    // sections drop them.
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
