/*
 * Holds one contact along with the shared scope and the pending-modify, book id and contact list
 * states. Invoking it forwards them to onModify, with the item as the final argument.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ModifyContact4Action(
    private val item: MaintainRecordPermissionContact,
    private val scope: CoroutineScope,
    private val pendingModifyUserId: MutableLongState,
    private val bookId: MutableLongState,
    private val contacts: MutableState<List<MaintainRecordPermissionContact>>,
) : () -> Unit {
    override fun invoke() = onModify(scope, pendingModifyUserId, bookId, contacts, item)
}
