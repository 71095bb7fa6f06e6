/*
 * Shared no-op toShare callback that ignores the action code it receives.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

internal object ShareShopLinkToShareReset : (Int) -> Unit {
    override fun invoke(action: Int) {
    }

}
