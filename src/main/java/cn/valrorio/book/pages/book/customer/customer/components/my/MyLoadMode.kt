/*
 * Names the three kinds of list load: Reload, Refresh and Load.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

internal enum class MyLoadMode {
    Reload,
    Refresh,
    Load
}
