/*
 * Pairs an ok flag with a message that defaults to empty.
 */
package cn.valrorio.discover.pages.discover.books.contacts

internal data class PermissionResult(
    val ok: Boolean,
    val message: String = "",
)
