/*
 * Immutable value of a Long and two strings, each with a default.
 */
package cn.valrorio.common.models

data class BillCustomerFollowPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
)
