/*
 * Sends one chat row, as its route map, to the current chat target's userId through the message
 * service and returns the send result.
 */
package cn.valrorio.msg.pages.msg.chat

import androidx.compose.runtime.MutableState
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.services.MessageSendResult
import cn.valrorio.msg.services.MessageService

internal suspend fun sendRowMessage(
    messageService: MessageService,
    row: ChatRow,
    targetState: MutableState<ChatTarget>,
): MessageSendResult {
    // The target is read from the state only when this runs, so a target changed before the call
    // is the one used.
    return messageService.sendChatMessage(targetState.value.userId, row.toRouteMap())
}
