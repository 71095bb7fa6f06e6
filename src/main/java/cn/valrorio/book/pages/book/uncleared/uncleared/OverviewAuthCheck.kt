/*
 * Suspends on bookService.overviewAuth() and passes its Boolean result straight back to the
 * caller.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import cn.valrorio.common.services.bookService

import kotlinx.coroutines.CoroutineScope

/** suspend 函数：检查 overview 权限 */
internal class OverviewAuthCheck {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return bookService.overviewAuth()
    }
}
