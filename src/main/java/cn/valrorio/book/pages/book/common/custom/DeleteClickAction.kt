/*
 * Binds one list item and the shared list states into a no-argument callback that hands them to
 * onDeleteClick when invoked.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class DeleteClickAction(
    private val item: CustomEditItem,
    private val deleteItem: MutableState<CustomEditItem>,
    private val type: MutableState<String>,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val book: MutableState<CustomEditBook>,
    private val parent: MutableState<String>,
    private val title: MutableState<String>,
    private val customItems: MutableState<List<CustomEditItem>>,
    private val sortList: MutableState<List<CustomEditItem>>
) : () -> Unit {
    override fun invoke() {
        // The bound item goes last and is separate from the deleteItem state. The positional order
        // must match onDeleteClick's parameters.
        onDeleteClick(
            deleteItem, type, scope, logger, book, parent,
            title, customItems, sortList, item
        )
    }
}
