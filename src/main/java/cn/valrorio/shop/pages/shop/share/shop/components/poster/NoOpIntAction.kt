/*
 * Int callback object that ignores its index and does nothing.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

internal object NoOpIntAction : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
