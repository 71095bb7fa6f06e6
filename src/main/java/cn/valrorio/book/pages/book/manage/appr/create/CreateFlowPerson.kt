/*
 * One person in a flow level; every field has a default, zero or empty.
 */
package cn.valrorio.book.pages.book.manage.appr.create

data class CreateFlowPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val noMember: Boolean = false,
)
