/*
 * Shared no-op reload callback: invoking it does nothing.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

internal object ShareShopLinkReloadReset : () -> Unit {
    override fun invoke() {

    }

}
