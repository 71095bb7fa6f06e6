/*
 * Returns bookService.overviewAuth's Boolean result for the page's bookId and suspends until that
 * call completes.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import cn.valrorio.common.services.bookService

internal suspend fun overviewAuthCheck(pageParams: MileagerecordPageParams): Boolean = bookService.overviewAuth(pageParams.bookId)
