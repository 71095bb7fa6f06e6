/*
 * Draws one contact row in a lazy list. It pairs the contact at an index with a click action that
 * is bound to the shared scope, book id and contact list states.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class ContactItemContent12(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val pendingModifyUserId: MutableLongState,
    private val contacts: MutableState<List<MaintainRecordPermissionContact>>,
) {
    @Composable
    operator fun invoke(scope2: LazyItemScope, index: Int) {
        // Every entry reached here must be a MaintainRecordPermissionContact. A null or any other
        // type throws ClassCastException.
        val item = items[index] as MaintainRecordPermissionContact
        // Keyed on scope, bookId and item, so the same action instance survives recomposition
        // until one of those keys changes.
        val onModify = remember(scope, bookId, item) {
            ModifyContact6Action(item, scope, pendingModifyUserId, bookId, contacts)
        }
        MaintainRecordPermissionContactRow(
            contact = item,
            onClick = onModify
        )
    }
}
