/*
 * Draws one contact row of a lazy list and wires its click to a remembered modify action. The
 * instance holds the contacts and the shared screen states, and invoke is called with an index.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class MaintainPermissionContactItem(
    private val items: List<MaintainPermissionContact>,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val pendingModifyUserId: MutableLongState,
    private val contacts: MutableState<List<MaintainPermissionContact>>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val contact = items[index]
        // The action is rebuilt only when scope, the bookId holder or contact changes.
        // pendingModifyUserId and contacts stay as they were when it was built.
        val onModify = remember(scope, bookId, contact) {
            ModifyContactAction6(scope, pendingModifyUserId, bookId, contacts, contact)
        }
        MaintainPermissionContactRow(
            contact = contact,
            onClick = onModify,
        )
    }
}
