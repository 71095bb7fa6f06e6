/*
 * Asks bookService.overviewAuth whether overview access is granted for the resolved book's bookId
 * and returns that Boolean.
 */
package cn.valrorio.book.pages.book.car.carport

import cn.valrorio.common.services.bookService

/**
 * 读取报价权限。
 */
internal class CheckOverviewAuth(
    private val resolvedBook: CarportBookData
) {
    suspend operator fun invoke(): Boolean {
        return bookService.overviewAuth(resolvedBook.bookId)
    }
}
