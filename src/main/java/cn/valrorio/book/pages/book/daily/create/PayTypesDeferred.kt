/*
 * Suspends while getPayAccounts loads the pay account items for this book's id, returning them
 * unchanged for the create page.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPayAccountItem

internal suspend fun payTypesDeferred(
    book: DailyCreateBookState
): List<CostRefundDailyPayAccountItem> = getPayAccounts(book.bookId)
