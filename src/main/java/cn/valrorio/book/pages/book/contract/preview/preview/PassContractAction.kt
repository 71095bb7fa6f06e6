/*
 * Approves the current contract by calling handleApproval with a true flag and an empty final
 * argument. The page's contract, book, scope and navigation callbacks are passed through
 * unchanged.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal suspend fun passContract(
    contract: MutableState<PreviewContractInfo>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    book: MutableState<PreviewBookInfo>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    handleApproval(contract, scope, latestOnBack, book, latestOnNavigate, true, "")
}
