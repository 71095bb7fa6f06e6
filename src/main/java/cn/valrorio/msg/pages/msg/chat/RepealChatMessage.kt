/*
 * Asks the message service to retract the message identified by the row's mid, returning the
 * service's Boolean.
 */
package cn.valrorio.msg.pages.msg.chat

import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.services.MessageService

internal suspend fun repealChatMessage(
    messageService: MessageService,
    row: ChatRow,
): Boolean {
    return messageService.repealChatMessage(row.mid)
}
