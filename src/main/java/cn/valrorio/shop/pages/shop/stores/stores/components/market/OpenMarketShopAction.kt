/*
 * Builds a remembered no-argument callback that opens one market shop through openMarketShop,
 * capturing the item, coroutine scope, navigation callback and selected-shop state.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

/**
 * A change in any of the four keys builds a new lambda.
 */
@Composable
private fun openMarketShopAction(
        item: MarketShopModel,
        scope: CoroutineScope,
        onNavigate: (String, Map<String, Any?>) -> Unit,
        shopDelegate: MutableState<Shop?>,
    ): () -> Unit = remember(item, scope, onNavigate, shopDelegate) {
        { openMarketShop(scope, onNavigate, shopDelegate, item) }
    }
