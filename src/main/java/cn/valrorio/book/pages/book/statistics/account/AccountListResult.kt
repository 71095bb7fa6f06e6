/*
 * Holds one page of account records and whether it is the last page.
 */
package cn.valrorio.book.pages.book.statistics.account

internal data class AccountListResult(val list: List<AccountRecord> = emptyList(), val isLastPage: Boolean = false)
