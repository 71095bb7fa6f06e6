/*
 * Holds the details page data: a type string, eight category lists of sub items and a single item.
 * Its helpers check type against fixed strings to flag a group or pick a heading, and map
 * item.status to a name color.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.details

import androidx.compose.ui.graphics.Color

internal data class ReportDetailsState(
    val pageTitle: String = "详情",
    val type: String = "骨架",
    val skeletonList: List<ReportDetailsSubItem> = emptyList(),
    val facadeList: List<ReportDetailsSubItem> = emptyList(),
    val interiorList: List<ReportDetailsSubItem> = emptyList(),
    val waterList: List<ReportDetailsSubItem> = emptyList(),
    val fireList: List<ReportDetailsSubItem> = emptyList(),
    val iptpartList: List<ReportDetailsSubItem> = emptyList(),
    val electricalList: List<ReportDetailsSubItem> = emptyList(),
    val roadtestList: List<ReportDetailsSubItem> = emptyList(),
    val item: ReportDetailsSubItem = ReportDetailsSubItem()
) {
    /**
     * This is true only for these five strings, so the default 骨架 gives false.
     */
    fun isWaterFire(): Boolean = type == "泡水车" || type == "火烧车" || type == "重要部件" || type == "电气设备" || type == "启动路试"

    /**
     * Any type not listed is returned unchanged, so 重要部件 stays 重要部件.
     */
    fun typeName(): String = when (type) {
        "骨架" -> "事故项检测"
        "外观" -> "外观覆盖件"
        "内饰" -> "内饰检测"
        "泡水车" -> "泡水车排查"
        "火烧车" -> "火烧车排查"
        else -> type
    }

    /**
     * Only item.status is read, so a blank status or 正常 falls to the else branch.
     */
    fun nameColor(): Color = when (item.status) {
        "轻微" -> Color(0xFFDCA900)
        "严重" -> Color(0xFFC40000)
        else -> Color(0xFF45A945)
    }
}
