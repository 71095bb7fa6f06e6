/*
 * Asks bookPermissionService whether the current book's bookId has assess permission.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.bookPermissionService

/**
 * 查询当前账本是否有评估权限。
 * @param book 当前账本状态。
 * @return 是否有评估权限。
 */
suspend fun ShareAssessAuthCheck(book: MutableState<ShareBookItem>): Boolean {
    // Reads the state value at call time.
    return bookPermissionService.getAssessAuth(book.value.bookId)
}
