/*
 * Draws one external member row of a lazy list and attaches a click action that opens the delete
 * alert for that member. The instance holds the list and the shared screen states, and invoke is
 * called per index. The action object is remembered, so recomposition reuses it.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class MaintainExternalMemberItem(
    private val items: List<MaintainExternalMember>,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val deletingUserId: MutableLongState,
    private val contacts: MutableState<List<MaintainPermissionContact>>,
    private val externalMembers: MutableState<List<MaintainExternalMember>>,
) {
    /**
     * The LazyItemScope argument is not read, so only index picks what is drawn.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val member = items[index]
        // The action is rebuilt only when scope, the bookId holder or member changes. The key is
        // the MutableLongState holder, not the long it holds. The deletingUserId, contacts and
        // externalMembers states are kept from the call that built it.
        val onDelete = remember(
            scope,
            bookId,
            member,
        ) {
            OpenDeleteAlertAction8(
                scope = scope,
                deletingUserId = deletingUserId,
                bookId = bookId,
                contacts = contacts,
                externalMembers = externalMembers,
                item = member,
            )
        }
        MaintainExternalMemberRow(
            member = member,
            onClick = onDelete,
        )
    }
}
