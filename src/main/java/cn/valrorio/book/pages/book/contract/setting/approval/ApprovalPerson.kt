/*
 * Approval person record that derives a display label and an emptiness check from its fields.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

internal data class ApprovalPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val realname: String = ""
) {
    /**
     * Falls back from trimmed realname to trimmed name to the fixed placeholder, e.g. realname " "
     * and name " ab " gives "ab".
     */
    fun displayName(): String =
        realname.trim().ifBlank {
            name.trim().ifBlank { "未设置" }
        }

    /**
     * True only when userId is zero or negative and every text field is blank.
     */
    val isEmpty: Boolean
        get() = userId <= 0L && name.isBlank() && realname.isBlank() && portrait.isBlank()
}
