/*
 * Packs the scope, logger and nine state holders into a zero-argument callback that forwards them
 * to onSaveClick.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class SaveClickAction(
    private val scope: CoroutineScope,
    private val overviewAuth: MutableState<Boolean>,
    private val item: MutableState<PayTypeFormItem>,
    private val logger: Logger,
    private val book: MutableState<PayTypeBookData>,
    private val balance: MutableState<String>,
    private val type: MutableState<String>,
    private val event: MutableState<String>,
    private val latestOnBack: State<() -> Unit>,
    private val oldBalance: MutableState<Double>,
) : () -> Unit {
    override operator fun invoke() {
        // The ten arguments are positional and several share a type, so a reordering here or in
        // onSaveClick may still compile yet mix up states. latestOnBack is passed as the State
        // holder, not its current lambda.
        onSaveClick(scope, overviewAuth, item, logger, book, balance, type, event, latestOnBack, oldBalance)
    }
}
