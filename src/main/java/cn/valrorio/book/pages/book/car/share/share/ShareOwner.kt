/*
 * Data holder with one phone field that defaults to empty, so ShareOwner() needs no arguments.
 */
package cn.valrorio.book.pages.book.car.share.share

data class ShareOwner(
    val phone: String = "",
)
