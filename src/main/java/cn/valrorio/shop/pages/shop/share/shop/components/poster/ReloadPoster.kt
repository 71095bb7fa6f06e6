package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards unchanged to ShareShopPosterComponent.reload, the same call reloadPosterOnSubscribe
 * makes.
 */
internal suspend fun reloadPoster(shop: Shop, state: ShareShopPosterState, controller: ShareShopPosterController, context: Context, shareName: String, scope: CoroutineScope) = ShareShopPosterComponent.reload(shop, state, controller, context, shareName, scope)
