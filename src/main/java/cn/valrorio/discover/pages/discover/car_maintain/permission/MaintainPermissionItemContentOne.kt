/*
 * Renders one lazy-list row. It takes the contact at the given index from items, builds its action
 * with contactActionOne, and passes both to MaintainPermissionContactRow.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

internal class MaintainPermissionItemContentOne(
    private val items: List<MaintainPermissionContact>,
    private val coroutineScope: CoroutineScope,
    private val bookIdState: MutableLongState,
    private val pendingModifyUserIdState: MutableLongState,
    private val contactsState: MutableState<List<MaintainPermissionContact>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val contact = items[index]
        // The action is rebuilt only when coroutineScope, bookIdState or the contact changes. A
        // new pendingModifyUserIdState or contactsState alone keeps the earlier action.
        val action = remember(coroutineScope, bookIdState, contact) {
            contactActionOne(
                contact = contact,
                coroutineScope = coroutineScope,
                pendingModifyUserIdState = pendingModifyUserIdState,
                bookIdState = bookIdState,
                contactsState = contactsState,
            )
        }
        MaintainPermissionContactRow(contact = contact, onAction = action)
    }
}
