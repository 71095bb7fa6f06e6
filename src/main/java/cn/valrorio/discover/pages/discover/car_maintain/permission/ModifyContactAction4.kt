/*
 * A no-argument callback that captures the screen states and one contact. When it is invoked, it
 * passes them on to onModify.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ModifyContactAction4(
    private val scope: CoroutineScope,
    private val pendingModifyUserId: MutableLongState,
    private val bookId: MutableLongState,
    private val contacts: MutableState<List<MaintainPermissionContact>>,
    private val item: MaintainPermissionContact,
) : () -> Unit {
    /**
     * Forwards each captured value under the parameter name onModify expects. The states are
     * passed as holders, so their current values are read there.
     */
    override fun invoke() {
        onModify(
            scope = scope,
            pendingModifyUserIdState = pendingModifyUserId,
            bookIdState = bookId,
            contactsState = contacts,
            contact = item,
        )
    }
}
