/*
 * Asks the shared book service whether the running user has VIP status.
 */
package cn.valrorio.book.pages.book.car.create

suspend fun checkVip(): Boolean {
    val bookService = cn.valrorio.common.services.bookService
    val userId = cn.valrorio.common.services.userService.runtimeUserId
    return bookService.verifyVIP(userId)
}
