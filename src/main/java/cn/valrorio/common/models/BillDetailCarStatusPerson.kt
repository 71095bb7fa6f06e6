/*
 * Immutable pair of a Long and a string; both fields have defaults.
 */
package cn.valrorio.common.models

data class BillDetailCarStatusPerson(
    val userId: Long = 0,
    val name: String = ""
)
