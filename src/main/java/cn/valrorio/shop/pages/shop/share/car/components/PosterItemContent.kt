/*
 * Renders the poster preview card for one lazy list index, marked selected when its item id equals
 * selectedIndex and padded 12dp below.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem

class PosterItemContent(
    private val items: List<ShareCarPosterPreviewItem>,
    private val selectedIndex: Int,
    private val renderData: ShareCarMappedData?,
    private val onItemClick: (Int) -> Unit,
    private val onItemSelect: (Int) -> Unit
): @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The lambda is rebuilt only when one of these keys changes, so the card gets a stable
        // callback across recompositions.
        val onClick = remember(onItemClick, item, selectedIndex, onItemSelect) {
            {
                // Callbacks receive item.id, not the index. With selectedIndex 3, tapping id 5
                // calls onItemClick(5) then onItemSelect(5), while tapping id 3 calls only
                // onItemClick(3).
                onItemClick(item.id)
                // Only report a selection when a different item is tapped
                if (item.id != selectedIndex) {
                    onItemSelect(item.id)
                }
            }
        }
        ShareCarPosterPreviewCard(
            item,
            item.id == selectedIndex,
            renderData,
            onClick,
            Modifier.padding(bottom = 12.dp)
        )
    }

}
