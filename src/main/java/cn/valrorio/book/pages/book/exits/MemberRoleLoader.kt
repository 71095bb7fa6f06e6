/*
 * Looks up the current user's role in the current book and stores it in a shared state.
 */
package cn.valrorio.book.pages.book.exits

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加载当前账本中当前用户的角色。
 */
internal class MemberRoleLoader(
    private val memberRole: MutableState<String>
) {
    suspend fun load() {
        // The lookup runs on the IO dispatcher, and a missing book or a null role falls back to
        // "成员".
        val role = withContext(Dispatchers.IO) {
            bookService.getBookById(bookManagerService.currentBookId)?.bookRole ?: "成员"
        }
        // This write happens after withContext returns, back on the caller's context.
        memberRole.value = role
    }
}
