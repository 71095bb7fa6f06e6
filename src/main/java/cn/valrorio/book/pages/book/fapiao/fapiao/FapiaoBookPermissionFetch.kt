/*
 * Looks up the permissions of the given book by its id and converts them into the page's
 * permission type.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import cn.valrorio.book.services.bookPermissionService

/**
 * 查询可切换账本的权限。
 */
internal suspend fun fetchNextBookPermission(nextBook: FapiaoBookInfo): FapiaoPermission {
    return toFapiaoPermission(bookPermissionService.getBookPermissions(nextBook.bookId))
}
