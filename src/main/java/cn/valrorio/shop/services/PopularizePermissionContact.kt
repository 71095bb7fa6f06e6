/*
 * Describes a contact's identity and role, plus ranklist and popularize flags that are both false
 * by default.
 */
package cn.valrorio.shop.services

data class PopularizePermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val role: String = "",
    val isRanklist: Boolean = false,
    val isPopularize: Boolean = false
)
