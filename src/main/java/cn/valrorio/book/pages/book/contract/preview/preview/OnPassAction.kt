/*
 * Passes a modal result on to handleApproval, sharing the page's contract, book and callback state
 * with it.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private suspend fun onPassAction(
    result: cn.valrorio.common.utils.UniShowModalResult,
    contract: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    book: MutableState<PreviewBookInfo>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // Trimming keeps padding around the typed text out of what handleApproval receives.
    handleApproval(contract, scope, latestOnBack, book, latestOnNavigate, false, result.content.trim())
}
