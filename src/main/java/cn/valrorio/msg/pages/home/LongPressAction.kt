/*
 * Binds page state, list index, scope and message service into a no-argument callback that passes
 * them to onMessageLongPress when invoked.
 */
package cn.valrorio.msg.pages.home

import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

private class LongPressAction(
    private val state: MsgPageState,
    private val index: Int,
    private val scope: CoroutineScope,
    private val messageService: MessageService
) : () -> Unit {
    override fun invoke() {
        onMessageLongPress(state, index, scope, messageService)
    }
}
