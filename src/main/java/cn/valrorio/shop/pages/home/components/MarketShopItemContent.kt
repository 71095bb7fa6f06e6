/*
 * Renders one market shop row inside a lazy list. Clicking it hands the scroll callback, the list
 * state, the stores route and an extras map to navigateFromMarket.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

import cn.valrorio.common.services.MarketShopItem

@Composable
private fun LazyItemScope.MarketShopItemContent(
    items: List<MarketShopItem>,
    index: Int,
    onScrollPositionChange: (Int, Int) -> Unit,
    listState: LazyListState,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // The index must be valid for items, or this throws.
    val item = items[index]
    // The extras map marks the type as search and carries the row's storeId.
    MarketShopRow(
        item = item,
        onClick = {
            navigateFromMarket(
                onScrollPositionChange = onScrollPositionChange,
                listState = listState,
                onNavigate = onNavigate,
                route = "pages/shop/stores/stores/stores",
                extras = mapOf(
                    "type" to "搜索",
                    "storeId" to item.storeId,
                ),
            )
        },
    )
}
