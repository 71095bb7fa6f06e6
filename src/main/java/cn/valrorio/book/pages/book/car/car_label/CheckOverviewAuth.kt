/*
 * Asks the book service whether overview access is allowed for the book's id.
 */
package cn.valrorio.book.pages.book.car.car_label

import cn.valrorio.common.services.getBookService

/**
 * 判断是否允许查看该 Book 的概览。
 */
suspend fun  checkOverviewAuth(resolvedBook: CarLabelBookData):Boolean  {
    return getBookService().overviewAuth(resolvedBook.bookId)
}
