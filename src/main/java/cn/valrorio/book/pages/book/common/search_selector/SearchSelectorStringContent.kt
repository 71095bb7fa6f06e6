/*
 * Renders one plain-string selector row per index. The row is selected when its text equals
 * currentValue exactly, and its click handler is a SearchSelectorPlainClick cached across
 * recompositions.
 */
package cn.valrorio.book.pages.book.common.search_selector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class SearchSelectorStringContent(
    private val items: List<String>,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val currentValue: MutableState<String>,
    private val title: MutableState<String>,
    private val callbackId: MutableState<String>,
    ) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The comparison is exact and case-sensitive, so "fantasy" does not select a row titled
        // "Fantasy". Reading currentValue.value here makes the rows recompose when it changes.
        val selected = item == currentValue.value
        // Rebuilt only when logger, scope, latestOnBack or the item text changes.
        val onClick = remember(logger, scope, latestOnBack, item) {
            SearchSelectorPlainClick(
                item = item,
                logger = logger,
                scope = scope,
                currentValue = currentValue,
                title = title,
                callbackId = callbackId,
                latestOnBack = latestOnBack,
            )
        }
        SearchSelectorRow(
            title = item,
            selected = selected,
            onClick = onClick,
        )
    }
}
