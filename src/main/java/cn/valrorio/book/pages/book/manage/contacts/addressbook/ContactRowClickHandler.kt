/*
 * Wraps a row and a click callback as a no-argument function that hands the row's contact item to
 * the callback.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

internal class ContactRowClickHandler(
    private val onContactClick: (AddressbookContactItemState) -> Unit,
    private val row: ContactRowState
) : () -> Unit {
    override fun invoke() {
        // The cast throws if a Header row was passed in, so only Contact rows may build this
        // handler.
        val item = (row as ContactRowState.Contact).item
        onContactClick(item)
    }
}
