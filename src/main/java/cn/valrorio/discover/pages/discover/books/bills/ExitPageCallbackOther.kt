/*
 * A zero-argument callable that forwards returnStateKey and onBack unchanged to exitPage whenever
 * it is invoked.
 */
package cn.valrorio.discover.pages.discover.books.bills

internal class ExitPageCallbackOther(
    val returnStateKey: String,
    val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        exitPage(returnStateKey, onBack)
    }
}
