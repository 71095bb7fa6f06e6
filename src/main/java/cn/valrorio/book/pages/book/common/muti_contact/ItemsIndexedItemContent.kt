package cn.valrorio.book.pages.book.common.muti_contact

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One row per filtered contact; the third argument tells the row whether another row follows it.
internal fun LazyListScope.contactItems(
    filteredContacts: List<ContactItem>,
    isVip: MutableState<Boolean>,
    toggleItem: (ContactItem) -> Unit,
) {
    // index < lastIndex is false only for the final row. Because remember is keyed on item, the
    // click lambda is rebuilt only when the contact compares unequal.
    itemsIndexed(filteredContacts) { index, item ->
        ContactItemRow(
            item,
            isVip.value,
            index < filteredContacts.lastIndex,
            remember(item) { { toggleItem(item) } }
        )
    }
}
