/*
 * Names a person in an approval by display name, portrait URL and user ID, defaulting to blank
 * values.
 */
package cn.valrorio.book.pages.book.attendance.approval

data class ApprovalPerson(
    val portraitUrl: String = "",
    val name: String = "",
    val userId: Long  = 0
)
