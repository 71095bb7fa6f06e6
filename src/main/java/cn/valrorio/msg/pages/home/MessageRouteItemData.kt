/*
 * Carries one message row's display fields together with the contact target it routes to.
 */
package cn.valrorio.msg.pages.home

data class MessageRouteItemData(
    val id: Long,
    val idText: String,
    val type: String,
    val title: String,
    val icon: String,
    val content: String,
    val date: String,
    val count: Int,
    val target: MessageRouteTarget
)
