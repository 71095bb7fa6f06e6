/*
 * Has the same fields and the same openMessage call as OpenMessageAction, so both callbacks open a
 * message identically.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

private class OpenMessageAltAction(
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
        // Any change to openMessage's parameters must be made in both action classes.
        openMessage(state, scope, listState, userId, messageService, onNavigate, index, msg)
    }
}
