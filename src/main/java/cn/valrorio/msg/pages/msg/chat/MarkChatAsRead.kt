/*
 * Marks the current chat target as read through the message service and returns the service's
 * Boolean.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.runtime.MutableState
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

internal class MarkChatAsRead(
    private val messageService: MessageService,
    private val target: MutableState<ChatTarget>) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // target.value is read at call time, so if the target changes after construction, the new
        // one is used.
        return messageService.markAsRead(target.value.userId)
    }
}
