/*
 * Captures the loaded account pages, permissions and scroll position, as item index and offset, in
 * one immutable value; the defaults describe a fresh list starting at page 1.
 */
package cn.valrorio.book.pages.book.statistics.account

internal data class AccountReturnSnapshot(
    val firstLoadDone: Boolean = false,
    val pageIndex: Int = 1,
    val isLastPage: Boolean = false,
    val accounts: List<AccountRecord> = emptyList(),
    val bookPermission: AccountPermission = AccountPermission(),
    val overviewAuth: Boolean = true,
    val listIndex: Int = 0,
    val listOffset: Int = 0,
    val showGoTop: Boolean = false
)
