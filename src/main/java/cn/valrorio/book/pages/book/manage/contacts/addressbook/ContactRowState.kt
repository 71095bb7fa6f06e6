/*
 * Models each row of a flattened contact list as either a group header or a single contact.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

sealed class ContactRowState {
    data class Header(val group: ContactGroupState) : ContactRowState()

    /**
     * Carries the group letter alongside the item so a row knows its group without its header.
     */
    data class Contact(
        val groupLetter: String,
        val item: AddressbookContactItemState,
    ) : ContactRowState()
}
