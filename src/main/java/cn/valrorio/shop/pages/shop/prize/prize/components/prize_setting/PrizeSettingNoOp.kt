/*
 * Shared do-nothing callback that PrizeSettingDisposable puts back into the controller's getData
 * on disposal.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting

internal object PrizeSettingNoOp : () -> Unit {
    override fun invoke() = Unit
}
