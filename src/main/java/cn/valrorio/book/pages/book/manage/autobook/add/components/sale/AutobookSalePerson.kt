/*
 * Holds a mutable user ID, name and portrait, each starting as an empty string.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

data class AutobookSalePerson(
    var userId: String = "",
    var name: String = "",
    var portrait: String = ""
)
