/*
 * Holds a book role and manager flag, defaulting to empty and false.
 */
package cn.valrorio.book.pages.book.statistics.account

internal data class AccountPermission(val bookRole: String = "", val managerRole: Boolean = false)
