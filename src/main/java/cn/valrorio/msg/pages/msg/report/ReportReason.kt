/*
 * One report reason option: its text and whether it is selected.
 */
package cn.valrorio.msg.pages.msg.report

internal data class ReportReason(val text: String, val checked: Boolean = false)
