/*
 * Suspends while delegating to ShareShopPosterComponent.share, moving the leading action argument
 * to the last position of that call.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import android.content.Context
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.CoroutineScope

internal suspend fun sharePosterAction(action: Int, state: ShareShopPosterState, scope: CoroutineScope, shop: Shop, shareName: String, context: Context) = ShareShopPosterComponent.share(state, scope, shop, shareName, context, action)
