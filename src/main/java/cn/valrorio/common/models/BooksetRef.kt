/*
 * Mutable record linking a bookset id and name to a book's id and name.
 */
package cn.valrorio.common.models

data class BooksetRef(
    var bsId: Long = 0,
    var bookId: Long = 0,
    var bookName: String = "",
    var booksetName: String = ""
)
