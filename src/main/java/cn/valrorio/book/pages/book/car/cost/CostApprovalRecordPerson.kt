/*
 * Immutable holder for a person's name, portrait and user id, each defaulting to an empty string.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostApprovalRecordPerson(
    val name: String = "",
    val portrait: String = "",
    val userId: String = ""
)
