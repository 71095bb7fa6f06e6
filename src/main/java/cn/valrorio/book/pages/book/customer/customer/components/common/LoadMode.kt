/*
 * A closed set of four load modes, with no data attached to any.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

enum class LoadMode {
    Reload,
    Refresh,
    Load,
    New
}
