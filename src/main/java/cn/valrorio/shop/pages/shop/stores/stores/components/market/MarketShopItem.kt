/*
 * Renders one market list row and wires its open action to that shop, passing along the shared
 * coroutine scope and the MutableState that holds the selected Shop.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.MarketShopItem(
    index: Int,
    shops: List<MarketShopModel>,
    scope: CoroutineScope,
    shopDelegate: MutableState<Shop?>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val item = shops[index]
    // Keyed on all four inputs, so the row keeps the same lambda until one of them changes.
    val openMarketShop = remember(item, scope, onNavigate, shopDelegate) {
        { openMarketShop(scope, onNavigate, shopDelegate, item) }
    }
    MarketShopRow(
        item = item,
        onOpen = openMarketShop,
    )
}
