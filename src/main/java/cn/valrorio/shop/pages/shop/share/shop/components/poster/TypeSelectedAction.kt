/*
 * Returns a callback that hands each int to ShareShopPosterComponent.onType along with the
 * captured state and controller.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

internal fun typeSelectedAction(state: ShareShopPosterState, controller: ShareShopPosterController): (num: Int) -> Unit = { num -> ShareShopPosterComponent.onType(state, controller, num) }
