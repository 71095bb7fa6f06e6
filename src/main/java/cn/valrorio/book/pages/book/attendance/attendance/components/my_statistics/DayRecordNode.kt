/*
 * Describes a single clock event within a day: status texts, time, out/askoff/rest flags, image,
 * remarks and a nested location.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

internal data class DayRecordNode(
    val status: String = "未打卡",
    val clockStatus: String = "",
    val clockTime: String = "",
    val isOut: Boolean = false,
    val isAskoff: Boolean = false,
    val isRest: Boolean = false,
    val img: String = "",
    val remarks: String = "",
    val location: DayRecordLocation = DayRecordLocation(),
)
