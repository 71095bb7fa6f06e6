package cn.valrorio.book.pages.book.attendance.location.address

import androidx.compose.runtime.MutableState

// Forwards each address update event to the page's address list state.
private class AddressUpdateSubscriber(
    private val addressList: MutableState<List<AddressData>>
) : (Any?) -> Unit {
    /**
     * The event payload arrives untyped, so it is passed through as Any? and interpreted by
     * applyAddressUpdate.
     */
    override fun invoke(p1: Any?) {
        applyAddressUpdate(addressList, p1)
    }
}
