/*
 * A function object that passes its stored key and back action to exitPage on each call.
 */
package cn.valrorio.discover.pages.discover.books.bills

internal class ExitPageCallback(
    val returnStateKey: String,
    val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        exitPage(returnStateKey, onBack)
    }
}
