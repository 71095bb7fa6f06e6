/*
 * Packs one contact, the shared scope, the pending-modify user id, the book id and the contact
 * list into a no-argument function. Calling it forwards them all to onModify, with the contact
 * last.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ModifyContact2Action(
    private val item: MaintainRecordPermissionContact,
    private val scope: CoroutineScope,
    private val pendingModifyUserId: MutableLongState,
    private val bookId: MutableLongState,
    private val contacts: MutableState<List<MaintainRecordPermissionContact>>,
) : () -> Unit {
    override fun invoke() = onModify(scope, pendingModifyUserId, bookId, contacts, item)
}
