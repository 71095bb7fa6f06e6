package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * The lambda form reads the drag state during placement, so drag moves relayout without
 * recomposing.
 */
private fun Modifier.albumOtherImageOffset(dragOffsetState: MutableState<Offset>): Modifier = offset {
    IntOffset(
        x = dragOffsetState.value.x.roundToInt(),
        y = dragOffsetState.value.y.roundToInt()
    )
}

private fun Modifier.albumOtherImageAlpha(isDraggingState: MutableState<Boolean>): Modifier = graphicsLayer {
    alpha = if (isDraggingState.value) 0.95f else 1f
}

/**
 * Cells fill row by row across four columns: index 5 gives column 1, row 1, so x = cellWidth +
 * columnGap and y = cellHeight + rowGap.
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
 * Each section gets its own nodes list, but the node objects themselves are shared.
 */
private fun List<AlbumImageSection>.copyOtherSections(): List<AlbumImageSection> = map { section ->

    section.copy(nodes = section.nodes.toList())
}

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

private fun AlbumImageNode.otherImageUrl(): String = item.url.trim()

private fun AlbumImageNode.otherThumbUrl(): String = otherImageThumb(otherImageUrl())

private fun AlbumImageNode.otherIsPlaceholderNode(): Boolean = otherImageUrl().startsWith("https://placeholder/")

/**
 * Uses the untrimmed URL, unlike otherImageUrl.
 */
private fun AlbumImageNode.otherStableKey(): String = "${sourceIndex}_${item.url}_${item.sortIndex}"

// Fully uploaded images get the lightest mask; progress is clamped to keep the mask visible.
private fun AlbumUploadState.otherMaskOpacity(): Float = (1f - progress).coerceIn(0.4f, 0.9f)

// Appends the OSS thumbnail style to remote URLs, keeping local paths untouched.
private fun otherImageThumb(url: String): String {

    if (url.isBlank()) return ""

    if (!url.otherIsRemoteUrl()) return url

    // A URL that already has a query gets the style as an extra "&" parameter; otherwise the style
    // starts the query with "?".
    return if (url.contains("?")) {
        "$url${ALBUM_IMAGE_THUMB}"
    } else {
        "$url${ALBUM_IMAGE_THUMB_SUFFIX}"
    }
}

// Appends the OSS video snapshot process to remote URLs, keeping local paths untouched.
private fun otherVideoCover(url: String): String {

    if (url.isBlank()) return ""

    if (!url.otherIsRemoteUrl()) return url

    return if (url.contains("?")) {
        "$url${ALBUM_VIDEO_COVER}"
    } else {
        "$url${ALBUM_VIDEO_COVER_SUFFIX}"
    }
}

private fun String.otherIsRemoteUrl(): Boolean = startsWith("https://") || startsWith("http://")

private const val ALBUM_OTHER_COLUMN_COUNT = 4

private const val ALBUM_IMAGE_THUMB = "&x-oss-process=style/suoluetu-sm"

private const val ALBUM_IMAGE_THUMB_SUFFIX = "?x-oss-process=style/suoluetu-sm"

private const val ALBUM_VIDEO_COVER = "&x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"

private const val ALBUM_VIDEO_COVER_SUFFIX = "?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
