/*
 * A report book entry: a numeric id defaulting to zero, plus a display name.
 */
package cn.valrorio.discover.pages.discover.report_records

data class ReportBookItem(
    val id: Long = 0,
    val name: String = "个人查询",
)
