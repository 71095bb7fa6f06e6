/*
 * Packages the states and helpers an add click needs into one no-argument callback, so it can be
 * passed wherever a () -> Unit is expected. Invoking it forwards everything to onAddClick.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class AddClickAction(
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
    private val sortList: MutableState<List<CustomEditItem>>,
    private val curItem: MutableState<CustomEditItem>
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position, in a different order from the constructor. Six of them
        // are MutableState<String>, so swapping two would still compile.
        onAddClick(
            scope, logger, book, type, title, customItems, parent, curItem, sortList,
            promptType, promptTitle, promptDefaultValue, latestOnNavigate
        )
    }
}
