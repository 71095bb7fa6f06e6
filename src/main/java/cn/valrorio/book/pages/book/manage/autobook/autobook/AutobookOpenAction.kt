/*
 * Click handler that holds one item, the navigation callback and the page state. Invoking it
 * forwards all three to openItem.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

import androidx.compose.runtime.MutableState

internal class AutobookOpenAction(
    private val item: AutobookItem,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val dataDelegate: MutableState<AutobookPageData>
) : () -> Unit {
    override fun invoke() {
        openItem(onNavigate, dataDelegate, item)
    }
}
