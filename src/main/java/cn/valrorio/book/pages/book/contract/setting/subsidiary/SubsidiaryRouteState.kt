/*
 * Holds a type, version and book id, each with a default value.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

internal data class SubsidiaryRouteState(
  val type: String = "",
  val version: String = "",
  val bookId: Long = 0L,
)
