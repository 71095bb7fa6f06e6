package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookPermissionService

/** 获取当前账本的权限。 */
internal suspend fun allowedPermissions(book: MutableState<PaytypeBook>): Map<String, Any?> =
    bookPermissionService.getBookPermissions(book.value.bookId)
