package cn.valrorio.msg.pages.msg.service

import cn.valrorio.msg.services.MessageService

/**
 * 删除服务号消息。
 */
suspend fun deleteMessageSuccess(messageService: MessageService, mid: Long): Boolean =
    messageService.deleteServiceMessage(mid)
