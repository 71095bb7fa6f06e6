/*
 * Resets the state's pending shake key to empty, but only while it still equals this action's key.
 */
package cn.valrorio.shop.pages.home.components

internal class ClearShakeKeyAction(private val state: ShopCarsState, private val shakeKey: String) : () -> Unit {
    override fun invoke() {
        if (state.pendingShakeKey == shakeKey) state.pendingShakeKey = ""
    }
}
