/*
 * Asks the book service whether the route book's id grants overview access and returns its answer
 * unchanged.
 */
package cn.valrorio.book.pages.book.car.profit_details

import cn.valrorio.common.services.bookService

/**
 * 查询当前账本的概览权限。
 */
 suspend fun checkOverviewAuth(routeBook: ProfitDetailsBookInfo): Boolean {
    return bookService.overviewAuth(routeBook.bookId)
}
