/*
 * Offers a shorter loadShop for this page.
 */
package cn.valrorio.shop.pages.shop.stores.business_service

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadShop(
    root: Boolean,
    onBack: () -> Unit,
    shop: MutableState<Shop>
) {
    // Calls the four-parameter overload with its last argument fixed to true.
    loadShop(root, onBack, shop, true)
}
