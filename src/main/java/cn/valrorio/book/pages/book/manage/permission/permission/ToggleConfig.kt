/*
 * Pairs a request url with a type string that defaults to empty.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

internal data class ToggleConfig(
  val url: String,
  val type: String = ""
)
