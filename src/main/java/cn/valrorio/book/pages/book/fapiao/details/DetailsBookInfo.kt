/*
 * Holds a ledger's id and two permission flags, for red reversal and printing, both off by
 * default.
 */
package cn.valrorio.book.pages.book.fapiao.details

data class DetailsBookInfo(
    val bookId: Long = 0,     // 账本识别码
    val cancelFp: Boolean = false,     // 是否允许冲红
    val printFp: Boolean = false,     // 是否允许发票打印
)
