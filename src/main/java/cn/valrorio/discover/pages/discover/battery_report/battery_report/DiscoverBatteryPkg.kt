/*
 * Pairs a book id with a count, both defaulting to zero.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

data class DiscoverBatteryPkg(
    val bookId: Long = 0L,
    val count: Int = 0,
)
