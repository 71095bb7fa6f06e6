/*
 * Bundles setting and mySetting, each a freshly built default instance when omitted.
 */
package cn.valrorio.book.services

data class AttendanceData(
    val setting: AttendanceSetting = AttendanceSetting(),
    val mySetting: AttendanceMySetting = AttendanceMySetting()
)
