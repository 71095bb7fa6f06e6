/*
 * Binds an index, state and shop so that its suspend invoke, called with a coroutine scope, runs
 * setIntroduce with them.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal class SetIntroduceAction(
    private val index: Int,
    private val state: ShareShopPosterState,
    private val shop: Shop
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        setIntroduce(state, shop, index)
    }
}
