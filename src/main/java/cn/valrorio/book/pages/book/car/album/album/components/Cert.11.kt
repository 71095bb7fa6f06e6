package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// Position of a cell in a four-column grid.
private fun certGridPosition(
    index: Int,
    cellWidth: Dp,
    cellHeight: Dp,
    gap: Dp,
): CertGridCellPosition {
    // Index 5 is row 1, column 1, so x and y each equal one cell plus one gap.
    val row = index / 4
    val col = index % 4
    return CertGridCellPosition(
        x = (cellWidth + gap) * col,
        y = (cellHeight + gap) * row,
    )
}

private fun List<AlbumImageSection>.copyAlbumSections(): List<AlbumImageSection> {
    // Each section gets a new node list, so reordering the result leaves the source lists as they
    // were.
    return map { section ->
        section.copy(nodes = section.nodes.toList())
    }
}

private fun List<AlbumImageSection>.hasUploading(
    getUploadState: (String, Int) -> AlbumUploadState,
): Boolean {
    return any { section ->
        section.nodes.any { node ->
            val state = getUploadState(section.source, node.sourceIndex)
            // Only waiting and uploading count as busy. Other statuses do not block.
            state.status == "waiting" || state.status == "uploading"
        }
    }
}

private fun AlbumImageNode.certImageUrl(): String = item.url.trim()

private fun AlbumImageNode.certThumbUrl(): String = certImageThumb(certImageUrl())

private fun AlbumImageNode.certStableKey(): String =
    "${sourceIndex}_${item.url}_${item.sortIndex}"

private fun Density.dragIntOffset(dragOffset: MutableState<Offset>): IntOffset {
    return IntOffset(dragOffset.value.x.roundToInt(), dragOffset.value.y.roundToInt())
}

private fun GraphicsLayerScope.applyDragAlpha(isDragging: MutableState<Boolean>) {
    alpha = if (isDragging.value) 0.95f else 1f
}

/**
 * Mask fades as progress rises but stays between 0.4 and 0.9. Progress 0.3 gives 0.7, progress 0
 * gives 0.9, progress 1 gives 0.4.
 */
private fun AlbumUploadState.certMaskOpacity(): Float = (1f - progress).coerceIn(0.4f, 0.9f)

private fun certImageThumb(url: String): String {
    if (url.isBlank()) return ""
    // Only http and https URLs get processing parameters. Other values are returned unchanged.
    if (!url.certIsRemoteUrl()) return url
    // Uses & when the URL already has a query string and ? otherwise, so the processing parameter
    // never makes a second ?.
    return if (url.contains("?")) {
        "$url&x-oss-process=style/suoluetu-sm"
    } else {
        "$url?x-oss-process=style/suoluetu-sm"
    }
}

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
