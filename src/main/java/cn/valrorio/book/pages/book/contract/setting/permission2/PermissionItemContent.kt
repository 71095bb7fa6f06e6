/*
 * Renders one row of a lazy list of permission contacts: it takes the item at index, builds a
 * toggle callback for it and hands both, with the colours, to ContractManagerPermissionMemberRow.
 */
package cn.valrorio.book.pages.book.contract.setting.permission2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PermissionItemContent(
    index: Int,
    items: List<ContractManagerPermissionContact>,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    cardBackground: Color,
    bookId: MutableLongState,
    scope: CoroutineScope,
    contactList: MutableState<List<ContractManagerPermissionContact>>,
) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    // Keyed on all four captured objects, so the same lambda is reused across recompositions and
    // rebuilt only when one of them is replaced.
    val onToggle = remember(bookId, scope, contactList, item) {
        { onToggleClick(scope, bookId, contactList, item) }
    }

    ContractManagerPermissionMemberRow(
        item = item,
        primaryTextColor = primaryTextColor,
        secondaryTextColor = secondaryTextColor,
        dividerColor = dividerColor,
        cardBackground = cardBackground,
        onToggleClick = onToggle,
    )
}
