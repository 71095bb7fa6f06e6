/*
 * Holds the add-member form's name, phone, role label and role id, each with a default.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.add_member

internal data class AddMemberForm(
    val name: String = "",
    val phone: String = "",
    val role: String = "成员",
    val roleId: Long = 0L
)
