/*
 * Describes one attached file; size is text, and every field defaults to zero or empty.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

data class AutobookCostFile(
    var id: Long = 0,
    var name: String = "",
    var url: String = "",
    var size: String = ""
)
