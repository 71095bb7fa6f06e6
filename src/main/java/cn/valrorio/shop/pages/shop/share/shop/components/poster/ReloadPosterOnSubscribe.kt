package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

/**
 * Identical to reloadPoster; both forward unchanged to reload in Poster.kt.
 */
internal suspend fun reloadPosterOnSubscribe(shop: Shop, state: ShareShopPosterState, controller: ShareShopPosterController, context: Context, shareName: String, scope: CoroutineScope) = reload(shop, state, controller, context, shareName, scope)
