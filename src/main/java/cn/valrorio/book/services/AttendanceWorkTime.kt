/*
 * Holds a list of week entries plus start and end strings, all empty by default.
 */
package cn.valrorio.book.services

data class AttendanceWorkTime(
    val week: List<String> = emptyList(),
    val start: String = "",
    val end: String = "",
)
