/*
 * Holds six counts, each defaulting to zero when it is not supplied.
 */
package cn.valrorio.book.services

data class BookMenuData(
    val contractCount: Int = 0,
    val customerCount: Int = 0,
    val shenpiCount: Int = 0,
    val depositCount: Int = 0,
    val attendanceCount: Int = 0,
    val notepadCount: Int = 0,
)
