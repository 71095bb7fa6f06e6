/*
 * Holds a count as a string.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.statistics

data class SelectChuruStatisticsData(
    val count: String = "0"
) {
    /**
     * Null becomes an empty string, not "0".
     */
    constructor(count: Number?) : this(count?.toString() ?: "")
}
