/*
 * Packs one external member, the shared scope, the deleting-user id, the book id and the member
 * list into a no-argument function. Calling it passes them all to openDeleteAlert, with the member
 * last.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeleteExternalMember8Action(
    private val member: MaintainRecordExternalMember,
    private val scope: CoroutineScope,
    private val deletingUserId: MutableLongState,
    private val bookId: MutableLongState,
    private val externalMembers: MutableState<List<MaintainRecordExternalMember>>,
) : () -> Unit {
    override fun invoke() = openDeleteAlert(scope, deletingUserId, bookId, externalMembers, member)
}
