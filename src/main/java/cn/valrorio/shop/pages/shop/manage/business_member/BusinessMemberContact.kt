/*
 * Holds one business member contact: user id, nickname, name, portrait, role and role name, and
 * two business flags. Every field defaults to zero, empty or false.
 */
package cn.valrorio.shop.pages.shop.manage.business_member

internal data class BusinessMemberContact(
    val userId: Long = 0L,
    val nickname: String = "",
    val name: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val isBusinessOff: Boolean = false,
    val isBusinessShow: Boolean = false,
)
