/*
 * Pairs a role id with its flag set; both have defaults.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruRoleItem(
    val roleId: Long = 0L,
    val auth: ChuruRoleAuth = ChuruRoleAuth(),
)
