/*
 * Holds the book info together with an overview permission flag, which defaults to true.
 */
package cn.valrorio.book.pages.book.fapiao.details

data class FapiaoDetailsAuthState(
    val book: DetailsBookInfo = DetailsBookInfo(),
    val overviewAuth: Boolean = true,
)
