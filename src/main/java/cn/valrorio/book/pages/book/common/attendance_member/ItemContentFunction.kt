/*
 * Draws one contact row for a lazy list: it takes the indexed contact and hands
 * AttendanceMemberContactRow a handler calling onItemClick with the shared book, group and contact
 * states.
 */
package cn.valrorio.book.pages.book.common.attendance_member

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ItemContentFunction(
    private val items: List<AttendanceContactItem>,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val bookId: MutableState<Long>,
    private val groupId: MutableState<Long>,
    private val contacts: MutableState<List<AttendanceContactItem>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The handler captures the MutableState holders, not their values, and is rebuilt only
        // when scope, logger or item changes.
        val item = items[index]

        // 点击回调按协程作用域、日志器和条目缓存
        val onClick = remember(this.scope, logger, item) {
            { onItemClick(this.scope, logger, bookId, groupId, contacts, item) }
        }
        AttendanceMemberContactRow(
            item, onClick = onClick
        )
    }
}
