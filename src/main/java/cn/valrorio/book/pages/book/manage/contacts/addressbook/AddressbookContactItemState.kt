/*
 * Holds one contact's display name, phone and click flag, with a fixed default portrait image.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

data class AddressbookContactItemState(
    val name: String = "",
    val phone: String = "",
    val isClick: Boolean = false,
    val portrait: String = "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
)
