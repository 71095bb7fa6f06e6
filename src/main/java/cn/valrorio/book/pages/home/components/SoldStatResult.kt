package cn.valrorio.book.pages.home.components

import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.services.bookService
import kotlin.coroutines.cancellation.CancellationException

/**
 * 根据 `targetBookId` 返回 `Pair<canView, isManager>`：canView 来自 `bookPermissionService`，
 * isManager 由 `bookService` 读取账本的角色判断。
 * 任何读取异常都保守降级（canView=false / isManager=false）而不是崩溃。
 */
internal suspend fun soldStatResult(targetBookId: Long): Pair<Boolean, Boolean> {
    // Any exception from the permission lookup other than a cancellation counts as no view
    // permission instead of propagating.
    val canView = runCatching { bookPermissionService.getStatAuth(targetBookId) }
        .onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    val book = runCatching { bookService.getBookById(targetBookId) }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    // A failed or missing book lookup passes an empty role, so the user is treated as not a
    // manager.
    val isManager = isSoldStatManagerRole(book?.bookRole ?: "")
    return canView to isManager
}
