/*
 * Captures a message row's index and record with the page context, and calls openMessage with them
 * when the no-argument callback fires.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

private class OpenMessageAction(
    private val index: Int,
    private val msg: MessageViewRecord,
    private val state: MsgPageState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val userId: Long,
    private val messageService: MessageService,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Here index and msg go last, not first as in the constructor.
        openMessage(state, scope, listState, userId, messageService, onNavigate, index, msg)
    }
}
