/*
 * Route arguments for the screen: type index defaults to 0, and a null id selects no book.
 */
package cn.valrorio.discover.pages.discover.report_records

internal data class ReportRecordsRouteState(
    val typeIndex: Int = 0,
    val targetBookId: Long? = null,
)
