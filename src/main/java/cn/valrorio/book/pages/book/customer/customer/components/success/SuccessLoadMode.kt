/*
 * Declares four load modes, in order Reload, Refresh, Load, New.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

enum class SuccessLoadMode {
    Reload,
    Refresh,
    Load,
    New
}
