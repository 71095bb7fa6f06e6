/*
 * Wraps selectAll with its captured logger, scope and states as a no-argument function, so it can
 * be passed wherever a () -> Unit callback is expected.
 */
package cn.valrorio.book.pages.book.common.selector_contact

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class SelectAllAction(
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val currentId: MutableState<Long>,
    private val event: MutableState<String>,
    private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        selectAll(logger, scope, currentId, event, latestOnBack)
    }
}
