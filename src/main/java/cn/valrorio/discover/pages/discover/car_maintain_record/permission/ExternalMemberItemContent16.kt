/*
 * Draws one external-member row in a lazy list. It pairs the member at an index with a delete
 * action that is bound to the shared scope, book id, deleting-user id and member list states.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class ExternalMemberItemContent16(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val deletingUserId: MutableLongState,
    private val externalMembers: MutableState<List<MaintainRecordExternalMember>>,
) {
    @Composable
    operator fun invoke(scope2: LazyItemScope, index: Int) {
        // Every entry reached here must be a MaintainRecordExternalMember. A null or any other
        // type throws ClassCastException.
        val item = items[index] as MaintainRecordExternalMember
        // Rebuilt only when scope, bookId or item changes, so the row keeps receiving the same
        // handler instance.
        val onDelete = remember(scope, bookId, item) {
            DeleteExternalMember8Action(
                item,
                scope,
                deletingUserId,
                bookId,
                externalMembers
            )
        }
        MaintainRecordExternalMemberRow(
            member = item,
            onClick = onDelete
        )
    }
}
