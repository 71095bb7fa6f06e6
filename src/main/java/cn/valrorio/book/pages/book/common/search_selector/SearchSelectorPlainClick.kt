/*
 * Click handler for a plain string selector row. The same string goes to selectAndBack as the
 * payload, the next title and the next current value, so choosing "Fantasy" sends "Fantasy" for
 * all three, together with the shared state holders, logger, scope and latest back callback.
 */
package cn.valrorio.book.pages.book.common.search_selector

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class SearchSelectorPlainClick(
    private val item: String,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val currentValue: MutableState<String>,
    private val title: MutableState<String>,
    private val callbackId: MutableState<String>,
    private val latestOnBack: State<() -> Unit>,
    ) : Function0<Unit> {
    override operator fun invoke() {
        selectAndBack(
            logger = logger,
            scope = scope,
            currentValue = currentValue,
            title = title,
            callbackId = callbackId,
            latestOnBack = latestOnBack,
            payload = item,
            nextTitle = item,
            nextCurrentValue = item,
        )
    }
}
