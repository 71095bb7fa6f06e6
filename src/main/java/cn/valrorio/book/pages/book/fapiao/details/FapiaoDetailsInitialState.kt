/*
 * Holds the starting values, a book id defaulting to 0L and a default DetailsFapiaoItem.
 */
package cn.valrorio.book.pages.book.fapiao.details

data class FapiaoDetailsInitialState(
    val bookId: Long = 0L,
    val fapiao: DetailsFapiaoItem = DetailsFapiaoItem(),
)
