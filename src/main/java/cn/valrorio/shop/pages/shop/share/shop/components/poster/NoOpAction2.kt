/*
 * Another callback object that ignores every invocation and returns Unit.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

internal object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
