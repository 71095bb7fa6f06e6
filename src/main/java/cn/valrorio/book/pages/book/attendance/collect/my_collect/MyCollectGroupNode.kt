/*
 * Holds a user ID, a manager flag and a role; they default to zero, false and empty.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

internal data class MyCollectGroupNode(
    /** 用户ID */
    val userId: Long = 0L,
    /** 是否管理员 */
    val manager: Boolean = false,
    /** 角色 */
    val role: String = "",
)
