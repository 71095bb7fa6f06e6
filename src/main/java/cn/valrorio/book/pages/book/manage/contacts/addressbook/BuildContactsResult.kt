/*
 * Pairs a list of contact groups with a separate flat contact list.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

internal data class BuildContactsResult(
    val groups: List<ContactGroupState>,
    val otherList: List<ReturnContactItemState>
)
