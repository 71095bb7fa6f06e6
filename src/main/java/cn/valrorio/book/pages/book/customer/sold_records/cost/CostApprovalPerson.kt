/*
 * Identifies an approval person by name, user id and portrait, all empty by default.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

data class CostApprovalPerson(
    val name: String = "",
    val userId: String = "",
    val portrait: String = ""
)
