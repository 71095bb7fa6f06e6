/*
 * Mutable callback holder; both callbacks stay no-ops until another component assigns them.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

class ShareShopLinkController {
    var reload: () -> Unit = {}

    var toShare: (Int) -> Unit = {}
}
