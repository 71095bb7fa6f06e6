/*
 * Renders one lazy-list row per index. The entry is cast to SelectorContactItem and checked with
 * isSelected against the shared id and item states. It then gets a remembered SelectAndBackAction
 * as its click handler.
 */
package cn.valrorio.book.pages.book.common.selector_contact

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

class IndexedItemContent(
    private val items: List<Any?>,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val currentId: MutableState<Long>,
    private val currentItem: MutableState<SelectorContactItem>,
    private val event: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if the entry at this index is null or not a SelectorContactItem.
        val item = items[index] as SelectorContactItem
        val selected = isSelected(currentId, currentItem, item)
        // Keyed on the item and the captured objects, so the action is rebuilt only when one of
        // them changes.
        val onBack = remember(logger, scope, latestOnBack, item) {
            SelectAndBackAction(item, logger, scope, currentId, event, latestOnBack)
        }
        SelectorContactRow(
            item = item,
            selected = selected,
            onClick = onBack,
        )
    }
}
