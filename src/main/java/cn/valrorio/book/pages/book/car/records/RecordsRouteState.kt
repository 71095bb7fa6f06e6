/*
 * Holds route arguments, a type string and a bill id, which default to 查看 and 0.
 */
package cn.valrorio.book.pages.book.car.records

data class RecordsRouteState(
    val type: String = "查看",
    val billId: Long = 0L
)
