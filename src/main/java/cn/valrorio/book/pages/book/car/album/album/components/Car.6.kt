package cn.valrorio.book.pages.book.car.album.album.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/** 将 s 设为当前选中项。 */
fun animatedCarMainGridSelect(s: String, state: MutableState<String>) {
    animatedCarMainGridSetSelected(state, s)
}

/** 仅当当前选中项为 s 时清空选中。 */
fun animatedCarMainGridClearIfSelected(s: String, state: MutableState<String>) {
    // Compares before clearing, so clearing a card that is no longer selected leaves the newer
    // selection in place.
    if (animatedCarMainGridSelected(state) == s) {
        animatedCarMainGridSetSelected(state, null)
    }
}

/**
 * Card for the main grid. Unlike section cards, it also passes the display index and main = true,
 * while its state is still keyed by source and sourceIndex.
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
    CarImageCard(
        source = section.source, sourceIndex = node.sourceIndex,
        imageUrl = imageUrl(node = node),
        thumbUrl = thumbUrl(node = node),
        index = index,
        main = true,
        dragging = dragging,
        isDeleteMode = isDeleteMode,
        canModifyCurrentTab = canModifyCurrentTab,
        isSelected = isSelected(section.source, node.sourceIndex),
        getUploadState = getUploadState(section.source, node.sourceIndex),
        onImageTap = onImageTap, onUploadRetryTap = onUploadRetryTap,
        onImageLoadStateChange = onImageLoadStateChange,
    )
}

/**
 * One titled section: a header row with the count and optional tip, then a four-column grid of its
 * images.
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
            Text(
                text = section.title + " (${section.nodes.size}/${section.max})",
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15.0f).sp
            )
            // A blank or whitespace-only tip shows nothing. Otherwise the trimmed tip is wrapped
            // in parentheses, e.g. "  front " becomes "(front)".
            if (section.tip.trim().isNotEmpty()) {
                Text(
                    text = "(" + section.tip.trim() + ")",
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(12.0f).sp,
                )
            }
        }
        // An empty section shows a placeholder row instead of an empty grid.
        if (section.nodes.isEmpty()) {
            EmptyAlbumRow()
        } else {
            // The grid position i only picks the node. Selection and upload state are looked up by
            // node.sourceIndex, so they follow the image rather than its place in the grid.
            FourColumnGrid(count = section.nodes.size, modifier = Modifier.padding(top = 10.dp)) { i, _ ->
                val node = section.nodes.get(i)
                CarImageCard(
                    source = section.source,
                    sourceIndex = node.sourceIndex,
                    imageUrl = imageUrl(node = node),
                    thumbUrl = thumbUrl(node = node),
                    dragging = dragging,
                    isDeleteMode = isDeleteMode,
                    canModifyCurrentTab = canModifyCurrentTab,
                    isSelected = isSelected(section.source, node.sourceIndex),
                    getUploadState = getUploadState(section.source, node.sourceIndex),
                    onImageTap = onImageTap, onUploadRetryTap = onUploadRetryTap,
                    onImageLoadStateChange = onImageLoadStateChange,
                )
            }
        }
    }
}
