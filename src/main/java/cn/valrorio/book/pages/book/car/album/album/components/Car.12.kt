package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private fun readDragOffset(state: MutableState<Offset>): Offset = state.value

private fun writeDragOffset(state: MutableState<Offset>, value: Offset) { state.value = value }

private fun readDragIndex(state: MutableState<Int>): Int = state.value

private fun writeDragIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readTargetIndex(state: MutableState<Int>): Int = state.value

private fun writeTargetIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readDragging(state: MutableState<Boolean>): Boolean = state.value

private fun writeDragging(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The offset lambda reads the state during placement, so drag moves re-place the cell without
 * recomposing it. Each axis is rounded to the nearest pixel, for example (12.6, -3.4) becomes (13,
 * -3).
 */
private fun Modifier.dragIntOffset(state: MutableState<Offset>): Modifier = offset {
    val value = readDragOffset(state)
    IntOffset(value.x.roundToInt(), value.y.roundToInt())
}

/**
 * The alpha is read inside the layer block, so toggling dragging only redraws the layer. A dragged
 * cell is drawn at 0.95.
 */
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
 * An empty list gives false. Only the "car" label's waiting and uploading states count.
 */
private fun List<AlbumImageNode>.hasUploadingMain(getUploadState: (String, Int) -> AlbumUploadState): Boolean = any { node ->
    getUploadState("car", node.sourceIndex).status in setOf("waiting", "uploading")
}

private fun AlbumImageNode.imageUrl(): String = item.url.trim()

private fun AlbumImageNode.thumbUrl(): String = imageThumb(imageUrl())

private fun AlbumImageNode.stableKey(): String = "${sourceIndex}_${item.url}_${item.sortIndex}"

/**
 * The mask fades as progress grows but stays within 0.4 to 0.9. Progress 0 gives 0.9, 0.3 gives
 * 0.7, and 0.75 or more gives 0.4.
 */
private fun AlbumUploadState.maskOpacity(): Float = (1f - progress).coerceIn(0.4f, 0.9f)

// Remote images get the OSS thumbnail style appended; local paths are returned unchanged.
private fun imageThumb(url: String): String {
    if (url.isBlank()) return ""
    if (!url.isRemoteUrl()) return url
    // A URL that already has a query gets "&", so its existing parameters are kept.
    return if (url.contains("?")) "${url}&x-oss-process=style/suoluetu-sm" else "${url}?x-oss-process=style/suoluetu-sm"
}

// Remote videos get an OSS snapshot frame as cover; local paths are returned unchanged.
private fun videoCover(url: String): String {
    if (url.isBlank()) return ""
    if (!url.isRemoteUrl()) return url
    val suffix = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
    return if (url.contains("?")) "$url&$suffix" else "$url?$suffix"
}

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
