/*
 * Wraps ShareShopPosterComponent.changeIntroduce for one captured state as a no-argument callback.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

internal fun changeIntroduceAction(state: ShareShopPosterState): () -> Unit = { ShareShopPosterComponent.changeIntroduce(state) }
