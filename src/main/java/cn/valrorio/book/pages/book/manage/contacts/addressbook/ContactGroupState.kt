/*
 * Holds one letter-headed group of address book contacts, empty by default.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

data class ContactGroupState(
    val letter: String = "",
    val contacts: List<AddressbookContactItemState> = emptyList(),
)
