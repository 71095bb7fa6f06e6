/*
 * Immutable book data whose defaults (id 0, empty role, no contract management, default owner) act
 * as a placeholder before real data arrives.
 */
package cn.valrorio.book.pages.book.contract.select

internal data class SelectBookInfo(
  val bookId: Long = 0L,
  val bookRole: String = "",
  val manageContract: Boolean = false,
  val owner: SelectOwnerInfo = SelectOwnerInfo(),
)
