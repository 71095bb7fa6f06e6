/*
 * Supplies a reload callback that does nothing, installed when a controller is disposed.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

object ReloadNoOp : () -> Unit {
    override fun invoke() = Unit
}
