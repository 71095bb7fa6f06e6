/*
 * Supplies a share callback that ignores its index and does nothing.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

object ToShareNoOp : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
