/*
 * Bundles what a chat route carries: the target, user info, message rows, a pending car and a
 * pending wholesale car, plus a record id.
 */
package cn.valrorio.msg.pages.msg.chat

import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatListCarData
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatRow
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatTarget
import cn.valrorio.msg.pages.msg.chat.components.chat_list.ChatUserInfo
import cn.valrorio.msg.pages.msg.chat.components.wholesale_car.WholesaleCarData

/**
 * Every field has a default, so ChatRouteData() gives a route with no rows and recordId 0, and
 * copy() can change single fields.
 */
internal data class ChatRouteData(
    val target: ChatTarget = ChatTarget(),
    val userInfo: ChatUserInfo = ChatUserInfo(),
    val rows: List<ChatRow> = emptyList(),
    val pendingCar: ChatListCarData = ChatListCarData(),
    val pendingWholesaleCar: WholesaleCarData = WholesaleCarData(),
    val recordId: Long = 0L,
)
