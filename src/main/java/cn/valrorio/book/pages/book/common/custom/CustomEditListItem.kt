/*
 * Renders one row of a lazy list of custom edit items and wires that row's edit and delete
 * callbacks to state owned by the enclosing screen. The class keeps no state of its own; it holds
 * the row's index and item plus the shared mutable states, scope and logger passed in. Content
 * derives two display flags, builds the edit callback through editItemAction and the delete
 * callback through deleteItemAction, and caches both with remember. It then hands the flags and
 * callbacks to CustomEditRow.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * CustomEditListItem
 *
 * LazyColumn itemsIndexed 中的单项内容。
 */
class CustomEditListItem(
    private val itemIndex:           Int,
    private val item:                CustomEditItem,
    private val titleState:          MutableState<String>,
    private val promptTitleState:    MutableState<String>,
    private val promptTypeState:     MutableState<String>,
    private val promptDefaultValueState: MutableState<String>,
    private val typeState:           MutableState<String>,
    private val parentState:         MutableState<String>,
    private val bookState:           MutableState<CustomEditBook?>,
    private val customItemsState:    MutableState<List<CustomEditItem>>,
    private val sortListState:       MutableState<List<CustomEditItem>>,
    private val deleteItemState:     MutableState<CustomEditItem?>,
    private val curItemState:        MutableState<CustomEditItem?>,
    private val latestOnNavigateState: State<(String) -> Unit>,
    private val scope:               CoroutineScope,
    private val logger:              Logger
) {
    /**
     * 渲染列表中的单个 CustomEditRow
     */
    @Composable fun Content() {
        // Only index 0 counts as first, so itemIndex 1 yields false.
        val isFirst      = itemIndex == 0
        // This is re-evaluated on each recomposition from the current type value, so a change to
        // typeState changes which rows count as default.
        val isDefault    = isDefaultItem(typeState.value, item.itemName)

        // Keyed only on the navigate holder, scope, logger and item, so the cached callback is
        // rebuilt only when one of these four changes. The other state holders are not keys and
        // are the instances passed when the callback was built.
        val onEdit = remember(latestOnNavigateState, scope, logger, item) {
            editItemAction(
                item = item,
                curItemState = curItemState,
                typeState = typeState,
                titleState = titleState,
                promptTitleState = promptTitleState,
                promptTypeState = promptTypeState,
                promptDefaultValueState = promptDefaultValueState,
                latestOnNavigateState = latestOnNavigateState,
                bookState = bookState,
                customItemsState = customItemsState,
                parentState = parentState,
                scope = scope,
                logger = logger,
                sortListState = sortListState
            )
        }
        // The navigate state is not passed to deleteItemAction, so it is not a key here; a new
        // item, scope or logger rebuilds the callback.
        val onDelete = remember(scope, logger, item) {
            deleteItemAction(
                item = item,
                deleteItemState = deleteItemState,
                typeState = typeState,
                scope = scope,
                logger = logger,
                bookState = bookState,
                parentState = parentState,
                parentTitleState = titleState,
                customItemsState = customItemsState,
                sortListState = sortListState
            )
        }

        CustomEditRow(
            item = item,
            isFirst = isFirst,
            isDefault = isDefault,
            onEdit = onEdit,
            onDelete = onDelete
        )
    }
}
