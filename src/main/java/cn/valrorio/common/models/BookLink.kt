/*
 * Pairs a book with its book set by their ids and names.
 */
package cn.valrorio.common.models

data class BookLink(
    var bsId: Long = 0,
    var bookId: Long = 0,
    var bookName: String = "",
    var booksetName: String = ""
)
