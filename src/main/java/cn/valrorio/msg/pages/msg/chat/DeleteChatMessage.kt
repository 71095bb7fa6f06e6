/*
 * Deletes one chat message by the row's mid through the message service. It is wrapped as a
 * suspend function taking a CoroutineScope and returns the service's Boolean.
 */
package cn.valrorio.msg.pages.msg.chat

import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope

internal class DeleteChatMessage(
    private val messageService: MessageService,
    private val row: ChatRow) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return messageService.deleteChatMessage(row.mid)
    }
}
