/*
 * Immutable snapshot of the four screen values that the return cache stores and restores.
 */
package cn.valrorio.discover.pages.discover.report_records

internal data class ReportRecordsReturnState(
    val typeIndex: Int,
    val currentBookIndex: Int,
    val bookList: List<ReportBookItem>,
    val batteryCount: Int,
)
