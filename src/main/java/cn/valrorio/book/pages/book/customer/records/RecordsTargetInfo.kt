/*
 * Holds a target's name, defaulting to empty; RecordsRouteState keeps the target nullable.
 */
package cn.valrorio.book.pages.book.customer.records

internal data class RecordsTargetInfo(
    val name: String = "",
)
