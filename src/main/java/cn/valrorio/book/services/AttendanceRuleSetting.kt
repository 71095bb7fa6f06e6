/*
 * Holds attendance rule options (a photo flag, late and absent types, special dates), each with a
 * default.
 */
package cn.valrorio.book.services

data class AttendanceRuleSetting(
    val ifTakephoto: Boolean = false,
    val lateType: String = "",
    val absentType: String = "",
    val specialDate: List<String> = emptyList()
)
