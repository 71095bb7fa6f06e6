/*
 * Packages the edit action as a no-argument callback that holds its arguments.
 */
package cn.valrorio.shop.pages.shop.stores.business_service

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop

internal class ShopStoresBusinessServiceEditRef(
    private val root: Boolean,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val shop: MutableState<Shop>
) : () -> Unit {
    /**
     * Each call forwards the captured values to onEdit.
     */
    override fun invoke() = onEdit(root, onNavigate, shop)
}
