/*
 * Sends a chat row to the message service as a service message and returns the service's send
 * result unchanged. The service id is read from Compose state only when this function runs.
 */
package cn.valrorio.msg.pages.msg.service

import androidx.compose.runtime.MutableLongState

import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.toRouteMap
import cn.valrorio.msg.services.MessageSendResult
import cn.valrorio.msg.services.MessageService

internal suspend fun sendServiceMessageResult(
    service: MessageService,
    row: ChatRow,
    isConsult: Boolean,
    serviceId: MutableLongState,
): MessageSendResult {
    // The row is converted with toRouteMap before the call, and the id is whatever longValue holds
    // at that moment.
    return service.sendServiceMessage(
        serviceId.longValue,
        row.toRouteMap(),
        isConsult,
    )
}
