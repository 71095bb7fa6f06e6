/*
 * Draws one row of a lazy address list: the label joins the prefix, the word for address and a
 * one-based number, and editing opens the flow for that index.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AddressItemContent(
    private val items: List<AddressListItem>,
    private val labelPrefix: String,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val list: MutableState<List<AddressListItem>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The row reads from the items snapshot, but the same index is passed to editAddress
        // together with the live list state.
        val item = items[i]
        AddressRow(
            label = labelPrefix + "地址" + (i + 1),
            value = item.location.address,
            onEdit = { editAddress(onNavigate, list, i) }
        )
    }
}
