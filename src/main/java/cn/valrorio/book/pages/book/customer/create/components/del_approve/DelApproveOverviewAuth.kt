package cn.valrorio.book.pages.book.customer.create.components.del_approve

import cn.valrorio.common.services.bookService
import kotlinx.coroutines.CoroutineScope

/**
 * 获取概览权限
 */
private val delApproveOverviewAuth: suspend CoroutineScope.() -> Boolean = {
    bookService.overviewAuth() == true
}
