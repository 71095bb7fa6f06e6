/*
 * Suspends while passing all three arguments unchanged to loadCostShowBalance and returning its
 * result.
 */
package cn.valrorio.book.pages.book.car.cost

/**
 * 是否显示余额
 */
internal suspend fun showBalanceDeferred(
    bookId: Long,
    bookDetails: Boolean,
    currentShowBalance: Boolean,
): Boolean {
    return loadCostShowBalance(bookId, bookDetails, currentShowBalance)
}
