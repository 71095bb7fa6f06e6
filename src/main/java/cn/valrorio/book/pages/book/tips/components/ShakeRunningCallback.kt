/*
 * A no-argument callback that reports the state's return-shake tick as read when invoked.
 */
package cn.valrorio.book.pages.book.tips.components

internal class ShakeRunningCallback(
    private val onShakeRunning: (Long) -> Unit,
    private val state: TipsCarsPanelState
) : () -> Unit {
    override fun invoke() {
        onShakeRunning(state.itemReturnShakeTick)
    }
}
