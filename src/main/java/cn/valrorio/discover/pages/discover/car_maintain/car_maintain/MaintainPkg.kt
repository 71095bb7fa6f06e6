/*
 * Pairs a booking ID with a count; both default to zero.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

data class MaintainPkg(
    val bookId: Long = 0,
    val count: Int = 0
)
