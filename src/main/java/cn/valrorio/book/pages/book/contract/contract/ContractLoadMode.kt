/*
 * Internal enum with exactly two load modes, Reload and Refresh.
 */
package cn.valrorio.book.pages.book.contract.contract

internal enum class ContractLoadMode {
    Reload,
    Refresh
}
