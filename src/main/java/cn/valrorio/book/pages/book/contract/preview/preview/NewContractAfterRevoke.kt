/*
 * Forwards a new-contract request after a revoke to onNewContract, passing the page's shared
 * Compose state and latest navigation callback unchanged so that handler drives the flow.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal suspend fun newContractAfterRevoke(
    closed: MutableState<Boolean>,
    target: MutableState<Map<String, Any?>>,
    overviewAuth: MutableState<Boolean>,
    book: MutableState<PreviewBookInfo>,
    contract: MutableState<PreviewContractInfo>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    onNewContract(closed, target, overviewAuth, book, contract, latestOnNavigate)
}
