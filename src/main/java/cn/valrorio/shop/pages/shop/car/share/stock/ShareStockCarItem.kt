/*
 * Draws the shop car at a lazy-list index as a swipeable ShopItem, shown as selected when its sbId
 * is in selectedIds.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.common.components.ShopItem
import cn.valrorio.common.models.ShopCar

class ShareStockCarItem(
    private val items: List<ShopCar>,
    private val selectedIds: Set<Long>,
    private val onToggle: (ShopCar) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val car = items[index]
        // The click handler is remembered by onToggle and car, so it is made again only when
        // either changes.
        ShopItem(
            car = car.copy(isSelected = selectedIds.contains(car.sbId)),
            forwardLabel = "库存",
            enableSwipe = true,
            onClick = remember(onToggle, car) { ShareStockCarToggle(onToggle, car) }
        )
    }
}
