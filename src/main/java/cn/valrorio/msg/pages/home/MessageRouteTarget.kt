/*
 * Describes the contact that a message row routes to.
 */
package cn.valrorio.msg.pages.home

data class MessageRouteTarget(
    val userId: Long,
    val phone: String,
    val nickname: String,
    val portraitUrl: String
)
