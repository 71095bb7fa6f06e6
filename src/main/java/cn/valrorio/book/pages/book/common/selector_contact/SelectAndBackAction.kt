/*
 * Binds one SelectorContactItem and the shared logger, scope and states into a no-argument
 * callback that calls selectAndBack, as IndexedItemContent does for each row's click.
 */
package cn.valrorio.book.pages.book.common.selector_contact

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class SelectAndBackAction(
    private val item: SelectorContactItem,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val currentId: MutableState<Long>,
    private val event: MutableState<String>,
    private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        selectAndBack(logger, scope, currentId, event, latestOnBack, item)
    }
}
