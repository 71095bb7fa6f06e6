/*
 * Name, portrait and user id for showing one person; none have defaults.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class ExitPersonDisplayInfo(
    val name: String, val portrait: String, val userId: Long
)
