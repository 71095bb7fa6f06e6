/*
 * Click handler for an object-backed selector row. Calling it forwards the item's raw payload to
 * selectAndBack, along with the shared state holders, the logger, the scope and the latest back
 * callback.
 */
package cn.valrorio.book.pages.book.common.search_selector

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class SearchSelectorBlankClick(
    private val item: SearchSelectorObjectItem,
    private val itemName: String,
    private val itemValue: String,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val currentValue: MutableState<String>,
    private val title: MutableState<String>,
    private val callbackId: MutableState<String>,
    private val latestOnBack: State<() -> Unit>,
    ) : Function0<Unit> {
    override operator fun invoke() {
        // The next title is the display name. The next current value is itemValue, or the name
        // when itemValue is blank or whitespace, so a value of "  " with the name "All" sends
        // "All".
        selectAndBack(
            logger = logger,
            scope = scope,
            currentValue = currentValue,
            title = title,
            callbackId = callbackId,
            latestOnBack = latestOnBack,
            payload = item.raw,
            nextTitle = itemName,
            nextCurrentValue = itemValue.ifBlank { itemName },
        )
    }
}
