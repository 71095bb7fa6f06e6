/*
 * Pay types are the book's pay accounts from getPayAccounts, looked up by book id alone.
 */
package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyPayAccountItem

suspend fun loadPayTypes(refreshedBook: DailyCreateBookState): List<CostRefundDailyPayAccountItem> {
    return getPayAccounts(refreshedBook.bookId)
}
