/*
 * Holds one menu entry's title, route and click action.
 */
package cn.valrorio.book.pages.book.manage.manage

internal data class ManageMenuRow(
  val title: String,
  val route: String,
  val onClick: () -> Unit
)
