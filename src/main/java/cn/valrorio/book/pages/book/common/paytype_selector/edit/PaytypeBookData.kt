/*
 * Holds the book id and role used when routing between pay-type pages. Every field has a default,
 * so PaytypeBookData() is valid.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

data class PaytypeBookData(
  val bookId: Long = 0L,
  val bookRole: String = "",
  val managerRole: Boolean = false,
) {
  /**
   * For example, PaytypeBookData(5L, "owner", true) yields bookId=5, bookRole=owner,
   * managerRole=true.
   */
  fun toRouteMap(): Map<String, Any> = mapOf(
    "bookId" to bookId,
    "bookRole" to bookRole,
    "managerRole" to managerRole,
  )
}
