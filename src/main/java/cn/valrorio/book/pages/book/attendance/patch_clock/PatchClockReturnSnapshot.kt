/*
 * Immutable pair of a string list and remarks text, both empty by default.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

data class PatchClockReturnSnapshot(
    val imgList: List<String> = emptyList(),
    val remarks: String = ""
)
