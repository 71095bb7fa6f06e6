/*
 * Wraps BooksetStatData with a code and msg, defaulting to -1, empty text and zeroed data.
 */
package cn.valrorio.book.services

data class BooksetStatResponse(
    val code: Int = -1,
    val msg: String = "",
    val data: BooksetStatData = BooksetStatData()
)
