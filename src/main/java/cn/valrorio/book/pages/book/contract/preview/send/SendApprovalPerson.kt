/*
 * Pairs an approval person's user id with a name that defaults to empty.
 */
package cn.valrorio.book.pages.book.contract.preview.send

internal data class SendApprovalPerson(
    val userId: Long,
    val name: String = ""
)
