/*
 * Holds a user's profile and phone for one book, and every field defaults to zero or empty.
 */
package cn.valrorio.discover.services

data class MaintainPermissionMember(
    val userId: Long = 0,
    val bookId: Long = 0,
    val nickname: String = "",
    val portraitUrl: String = "",
    val phone: String = "",
    val createTime: String = "",
)
