/*
 * Renders a second contact list the same way as ContactRowItemFirst: it looks up items[index] and
 * draws a MaintainRecordPermissionContactRow. Its ContactActionCallback is kept across
 * recompositions and rebuilt only when scope, bookIdState or contact changes.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// ── 第二组联系人列表的 item 内容：按下标取联系人并渲染行，点击回调按 scope / bookId / contact 记忆 ──
internal class ContactRowItemSecond(
    private val items: List<MaintainRecordPermissionContact>,
    private val scope: CoroutineScope,
    private val bookIdState: MutableLongState,
    private val pendingModifyUserIdState: MutableLongState,
    private val contactsState: MutableState<List<MaintainRecordPermissionContact>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so items must match its item count or this throws.
        val contact = items[index]
        MaintainRecordPermissionContactRow(
            contact = contact,
            callback = remember(this.scope, bookIdState, contact) {
                // this.scope means the CoroutineScope field; the LazyItemScope parameter shares
                // the name but is unused.
                ContactActionCallback(
                    contact = contact, scope = this.scope, pendingModifyUserIdState = pendingModifyUserIdState,
                    bookIdState = bookIdState, contactsState = contactsState
                )
            }
        )
    }
}
