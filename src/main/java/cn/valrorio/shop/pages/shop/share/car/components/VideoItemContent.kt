/*
 * Renders the video preview card for one lazy list index. It marks the card at safeSelectedIndex
 * as selected, pads it 12dp below and decides whether its video is drawn.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarVideoPreviewItem

class VideoItemContent(
    private val items: List<ShareCarVideoPreviewItem>,
    private val safeSelectedIndex: Int,
    private val renderData: ShareCarMappedData?,
    private val onItemClick: (Int) -> Unit,
    private val renderedVideoCount: MutableIntState
): @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = index == safeSelectedIndex
        // Render the video only for already revealed items or the selected one
        val shouldRenderVideo = index < renderedVideoCount.intValue || index == safeSelectedIndex
        // The lambda passes the index, not an item id, and is rebuilt only when onItemClick or the
        // index changes.
        val onClick = remember(onItemClick, index) {
            { onItemClick(index) }
        }
        ShareCarVideoPreviewCard(
            item,
            selected,
            shouldRenderVideo,
            renderData,
            onClick,
            Modifier.padding(bottom = 12.dp)
        )
    }

}
