/*
 * Draws a single lazy-list row. It looks up the indexed contact, builds its action with
 * contactActionTwo, and hands both to MaintainPermissionContactRow.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

internal class MaintainPermissionItemContentTwo(
    private val items: List<MaintainPermissionContact>,
    private val coroutineScope: CoroutineScope,
    private val bookIdState: MutableLongState,
    private val pendingModifyUserIdState: MutableLongState,
    private val contactsState: MutableState<List<MaintainPermissionContact>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items makes List.get throw IndexOutOfBoundsException.
        val contact = items[index]
        // The remember keys are coroutineScope, bookIdState and contact. Swapping only
        // pendingModifyUserIdState or contactsState leaves the cached action in place.
        val action = remember(coroutineScope, bookIdState, contact) {
            contactActionTwo(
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
