/*
 * Holds two replaceable callbacks; both do nothing until assigned and are reset to no-ops on
 * dispose.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

class ShareShopQrcodeController {
    var reload: () -> Unit = {}

    var toShare: (Int) -> Unit = {}
}
