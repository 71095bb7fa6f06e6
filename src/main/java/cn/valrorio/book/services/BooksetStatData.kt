/*
 * Holds nine statistic values as strings, each defaulting to "0.00" when not supplied.
 */
package cn.valrorio.book.services

data class BooksetStatData(
    val lrze: String = "0.00",
    val xj: String = "0.00",
    val yhck: String = "0.00",
    val ch: String = "0.00",
    val yszk: String = "0.00",
    val yfzk: String = "0.00",
    val zyywsr: String = "0.00",
    val xsfy: String = "0.00",
    val glfy: String = "0.00"
)
