/*
 * Describes one attached file by id, name, url and size, with size kept as text.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

data class AutobookSaleFile(
    var id:Long=0L,
    var name:String="",
    var url:String="",
    var size:String=""
)
