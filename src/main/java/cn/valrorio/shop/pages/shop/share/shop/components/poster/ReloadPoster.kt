package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards unchanged to reload in Poster.kt, the same call reloadPosterOnSubscribe
 * makes.
 */
internal suspend fun reloadPoster(shop: Shop, state: ShareShopPosterState, controller: ShareShopPosterController, context: Context, shareName: String, scope: CoroutineScope) = reload(shop, state, controller, context, shareName, scope)
