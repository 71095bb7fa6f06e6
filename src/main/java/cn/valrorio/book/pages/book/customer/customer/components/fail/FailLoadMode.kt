/*
 * Distinguishes three kinds of list load, with no data attached to any.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

internal enum class FailLoadMode {
    Reload,
    Refresh,
    Load
}
