/*
 * A success flag and a message; success is false by default.
 */
package cn.valrorio.book.services

data class DailySendBillResult(
    val success: Boolean = false,
    val msg: String = ""
)
