/*
 * Wraps ShareShopPosterComponent.onTakePoster, with the captured navigation handler, state and
 * shop, as a no-argument callback.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop

internal fun takePosterAction(onNavigate: (String, Map<String, Any>) -> Unit, state: ShareShopPosterState, shop: Shop): () -> Unit = { ShareShopPosterComponent.onTakePoster(onNavigate, state, shop) }
