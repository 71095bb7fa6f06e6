/*
 * Carries one member's name, phone, user id and portrait, with empty or zero defaults, and
 * flattens them into route arguments.
 */
package cn.valrorio.book.pages.book.common.muti_member

/** 成员路由项：[toRouteMap] 转为路由参数 Map。 */
internal data class MutiMemberRouteItem(
    val name: String = "",
    val phone: String = "",
    val userId: Long = 0L,
    val portrait: String = "",
) {
    /**
     * Keys match the property names, and userId stays a Long value rather than a string.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "name" to name,
        "phone" to phone,
        "userId" to userId,
        "portrait" to portrait,
    )
}
