/*
 * Checks VIP status for the current userService user through bookService.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService

private suspend fun vipAllow(): Boolean {
    return bookService.verifyVIP(userService.user.userId)
}
