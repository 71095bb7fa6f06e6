package cn.valrorio.msg.pages.msg.service

import cn.valrorio.msg.services.MessageService

/**
 * 撤回服务号消息。
 */
suspend fun repealMessageSuccess(messageService: MessageService, mid: Long): Boolean =
    messageService.repealServiceMessage(mid)
