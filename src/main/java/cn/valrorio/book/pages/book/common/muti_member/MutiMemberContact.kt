/*
 * Value holder for one contact in the member list, including its selected flag.
 */
package cn.valrorio.book.pages.book.common.muti_member

data class MutiMemberContact(
    val userId: Long = 0,
    val phone: String = "",
    val name: String = "",
    val portrait: String = "",
    val roleName: String = "",
    val selected: Boolean = false,
)
