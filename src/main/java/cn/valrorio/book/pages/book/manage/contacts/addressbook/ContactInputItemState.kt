/*
 * Pairs a name with a phone number for one entered contact.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

data class ContactInputItemState(
    val name: String,
    val phone: String,
)
