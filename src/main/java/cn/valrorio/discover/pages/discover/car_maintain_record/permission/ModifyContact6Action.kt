/*
 * ContactItemContent12 builds one of these per contact row as its click handler. Invoking it
 * passes the scope, the pending-modify id, the book id, the contact list and the contact to
 * onModify.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ModifyContact6Action(
    private val item: MaintainRecordPermissionContact,
    private val scope: CoroutineScope,
    private val pendingModifyUserId: MutableLongState,
    private val bookId: MutableLongState,
    private val contacts: MutableState<List<MaintainRecordPermissionContact>>,
) : () -> Unit {
    override fun invoke() = onModify(scope, pendingModifyUserId, bookId, contacts, item)
}
