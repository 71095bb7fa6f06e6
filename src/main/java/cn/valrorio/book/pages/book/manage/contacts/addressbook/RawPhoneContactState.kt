/*
 * Holds one contact's name and phone number as plain strings.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

data class RawPhoneContactState(val name: String, val phone: String)
