/*
 * Groups a status code, tip text and booking ID, defaulting to zero or empty.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

data class MaintainRecordStatus(
    val status: Int = 0,
    val tip: String = "",
    val bookId: Long = 0
)
