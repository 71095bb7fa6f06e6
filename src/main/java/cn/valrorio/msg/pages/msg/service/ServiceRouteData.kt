/*
 * Immutable route payload for a service chat: service identity and labels, chat target, pending
 * car entries and existing rows. Every field has a default, so the class can be built with no
 * arguments.
 */
package cn.valrorio.msg.pages.msg.service

import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListCarData
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.pages.msg.chat.components.wholesale_car.WholesaleCarData

internal data class ServiceRouteData(
    val serviceId: Long = 1L,
    val serviceType: String = "客服",
    val serviceTitle: String = "示例客服",
    val target: ChatTarget = defaultServiceTarget(),
    val pendingCar: ChatListCarData = ChatListCarData(),
    val pendingWholesaleCar: WholesaleCarData = WholesaleCarData(),
    val rows: List<ChatRow> = emptyList(),
)
