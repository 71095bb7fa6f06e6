/*
 * Function object that binds the navigation callback, state and shop, then passes them with the
 * call-time index to modifyIntroduce.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop

internal class ModifyIntroduceAction(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val state: ShareShopPosterState,
    private val shop: Shop
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        modifyIntroduce(onNavigate, state, shop, index)
    }
}
