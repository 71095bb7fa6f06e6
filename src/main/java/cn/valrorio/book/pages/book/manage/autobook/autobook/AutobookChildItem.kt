/*
 * Holds a child entry's pay type and approval status, both empty by default.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

internal data class AutobookChildItem(
  val payType: String = "",
  val approvalStatus: String = "",
)
