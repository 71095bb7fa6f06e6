/*
 * Renders one object-backed selector row per index. The display name and the value are both
 * derived from the item through the current keyConfig. The row is selected by comparing the value
 * with currentValue. Clicks go to a cached SearchSelectorBlankClick that holds the item, its name
 * and value, and the shared state holders.
 */
package cn.valrorio.book.pages.book.common.search_selector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class SearchSelectorObjectContent(
    private val items: List<SearchSelectorObjectItem>,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val keyConfig: MutableState<SearchSelectorKeyConfig>,
    private val currentValue: MutableState<String>,
    private val title: MutableState<String>,
    private val callbackId: MutableState<String>,
    ) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading keyConfig.value makes the row recompose with a new name and value when the key
        // configuration changes.
        val name = item.name(keyConfig.value)
        val value = item.value(keyConfig.value)
        // Selection matches on the value, not the name, so two rows with different names but equal
        // values both show as selected.
        val selected = value == currentValue.value
        // name and value are keys, so a keyConfig change rebuilds the handler instead of keeping
        // stale text.
        val onClick = remember(logger, scope, latestOnBack, item, name, value) {
            SearchSelectorBlankClick(
                item = item,
                itemName = name,
                itemValue = value,
                logger = logger,
                scope = scope,
                currentValue = currentValue,
                title = title,
                callbackId = callbackId,
                latestOnBack = latestOnBack,
            )
        }
        SearchSelectorRow(
            title = name,
            selected = selected,
            onClick = onClick,
        )
    }
}
