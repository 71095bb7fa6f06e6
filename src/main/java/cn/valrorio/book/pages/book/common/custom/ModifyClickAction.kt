/*
 * Binds one item with the prompt, list and navigation states into a no-argument callback. Invoking
 * it forwards all of them to onModifyClick.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ModifyClickAction(
    private val item: CustomEditItem,
    private val curItem: MutableState<CustomEditItem>,
    private val type: MutableState<String>,
    private val title: MutableState<String>,
    private val promptTitle: MutableState<String>,
    private val promptType: MutableState<String>,
    private val promptDefaultValue: MutableState<String>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    private val book: MutableState<CustomEditBook>,
    private val customItems: MutableState<List<CustomEditItem>>,
    private val parent: MutableState<String>,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val sortList: MutableState<List<CustomEditItem>>
) : () -> Unit {
    override fun invoke() {
        // latestOnNavigate is passed as a State, not as its value, so onModifyClick reads whatever
        // callback it holds at call time. The many MutableState<String> arguments are positional,
        // so their order must track onModifyClick's signature.
        onModifyClick(
            curItem, type, title, promptTitle, promptType, promptDefaultValue,
            latestOnNavigate, book, customItems, parent, scope, logger, sortList, item
        )
    }
}
