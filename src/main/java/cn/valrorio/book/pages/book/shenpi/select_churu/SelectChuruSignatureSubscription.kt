/*
 * Handles a received signature event. It waits half a second, then submits the approval through
 * selectChuruSubmitApproval, marking a signature as pending and passing the event payload
 * converted by asText. The other constructor values are the screen's shared state, the return
 * state key and the current back action, and they are forwarded unchanged.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SelectChuruSignatureSubscription(
    private val payload: Any?,
    private val list: MutableState<List<SelectChuruListItem>>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val condition: MutableState<SelectChuruCondition>,
    private val loading: MutableState<Boolean>,
    private val param: MutableState<SelectChuruParam>,
    private val isManager: MutableState<Boolean>,
    private val startButtonText: MutableState<String>,
    private val endButtonText: MutableState<String>,
    private val allSelected: MutableState<Boolean>,
    private val retryCount: MutableState<Int>,
    private val returnStateKey: String,
    private val currentOnBack: State<() -> Unit>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Short pause before submitting with the received signature.
        delay(500)
        // delay is cancellable, so cancelling the calling coroutine during the pause skips this
        // submission entirely.
        selectChuruSubmitApproval(
            list = list,
            refreshing = refreshing,
            loadingMore = loadingMore,
            condition = condition,
            loading = loading,
            param = param,
            isManager = isManager,
            startButtonText = startButtonText,
            endButtonText = endButtonText,
            allSelected = allSelected,
            retryCount = retryCount,
            returnStateKey = returnStateKey,
            currentOnBack = currentOnBack,
            hasPendingSignature = true,
            pendingSignature = asText(payload),
        )
    }
}
