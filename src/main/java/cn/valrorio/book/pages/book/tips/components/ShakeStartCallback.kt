/*
 * Binds a fixed shake key to a start handler as a no-argument callback.
 */
package cn.valrorio.book.pages.book.tips.components

internal class ShakeStartCallback(
    private val onShakeStart: (String) -> Unit,
    private val shakeKey: String
) : () -> Unit {
    override fun invoke() {
        onShakeStart(shakeKey)
    }
}
