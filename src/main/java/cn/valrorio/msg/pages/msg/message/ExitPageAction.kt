/*
 * Packages exitPage with its stored return-state key and back callback as a no-argument function.
 */
package cn.valrorio.msg.pages.msg.message

private class ExitPageAction(
    private val returnStateKey: String,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = exitPage(returnStateKey, onBack)
}
