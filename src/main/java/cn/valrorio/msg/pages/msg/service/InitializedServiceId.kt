package cn.valrorio.msg.pages.msg.service

import cn.valrorio.msg.services.MessageService

/**
 * 初始化服务号会话 ID。
 */
suspend fun initializedServiceId(messageService: MessageService): Long = messageService.initServiceId()
