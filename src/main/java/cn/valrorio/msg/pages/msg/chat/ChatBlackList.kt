/*
 * Suspends while the message service fetches the chat blacklist as Long ids, returned unchanged.
 */
package cn.valrorio.msg.pages.msg.chat

import cn.valrorio.msg.services.MessageService

internal suspend fun loadChatBlackList(messageService: MessageService): List<Long> {
    return messageService.getChatBlackList()
}
