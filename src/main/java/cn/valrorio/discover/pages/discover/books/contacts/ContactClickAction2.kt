/*
 * When invoked, passes the captured page state and contact to ContactsScreenOnContact, with no
 * other work.
 */
package cn.valrorio.discover.pages.discover.books.contacts

import androidx.compose.runtime.MutableState

internal class ContactClickAction2(
    private val item: DiscoverBookContact,
    private val pageState: MutableState<ContactsPageState>,
) : Function0<Unit> {
    override fun invoke() {
        ContactsScreenOnContact(pageState, item)
    }
}
