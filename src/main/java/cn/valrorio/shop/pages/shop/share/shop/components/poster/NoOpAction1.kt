/*
 * Callback object whose invocation does nothing and returns Unit.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

internal object NoOpAction1 : () -> Unit {
    override fun invoke() = Unit
}
