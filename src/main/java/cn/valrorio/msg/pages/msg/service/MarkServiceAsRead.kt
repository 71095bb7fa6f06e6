/*
 * Marks the service conversation as read, reading the id from the shared serviceId state at the
 * moment of the call.
 */
package cn.valrorio.msg.pages.msg.service

import androidx.compose.runtime.MutableLongState

import cn.valrorio.msg.services.MessageService

/**
 * 标记服务号会话已读。
 */
suspend fun markServiceAsRead(messageService: MessageService, serviceId: MutableLongState) {
    messageService.markAsRead(serviceId.longValue)
}
