/*
 * Carries an event name and a selected book set id, defaulting to empty and zero.
 */
package cn.valrorio.finance.pages.bookset.manage.booksets

internal data class BooksetsRouteData(
    val eventName: String = "",
    val selectedBsId: Long = 0L
)
