/*
 * Wraps a single target name, held nullable by the records route state.
 */
package cn.valrorio.book.pages.book.car.customer.records

internal data class RecordsTargetInfo(
    val name: String = ""
)
