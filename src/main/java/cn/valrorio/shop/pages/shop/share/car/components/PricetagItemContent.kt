/*
 * Renders the price tag preview card for one lazy list index: it picks the card's render data,
 * fills in custom text and marks the card at safeSelectedIndex as selected.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem

class PricetagItemContent(
    private val items: List<ShareCarPricetagPreviewItem>,
    private val renderData: ShareCarMappedData?,
    private val perItemRenderDataList: List<ShareCarMappedData?>,
    private val safeSelectedIndex: Int,
    private val exportNodeId: String,
    private val onItemClick: (Int) -> Unit,
    private val customText: String
): @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The card's data is whatever resolveRenderData returns for this item, its index, the
        // shared renderData and the per-item list.
        val data = resolveRenderData(item, index, renderData, perItemRenderDataList)
        // Fall back to the shared custom text when the item has none
        val previewItem = item.copy(
            customText = if (item.customText.isBlank()) customText else item.customText
        )
        // Selection goes by list position here, not item id. With safeSelectedIndex 2, only the
        // third card is selected and receives exportNodeId.
        val selected = index == safeSelectedIndex
        // Only the selected card carries the export node id
        val nodeId = if (index == safeSelectedIndex) exportNodeId else ""
        // The lambda passes the index and is rebuilt only when onItemClick or the index changes.
        val onClick = remember(onItemClick, index) {
            { onItemClick(index) }
        }
        ShareCarPricetagPreviewCard(previewItem, data, selected, nodeId, onClick)
    }

}
