/*
 * Book data kept in page state; every field has a default, so it can be built with no arguments.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

internal data class DefaultBookContext(
    val bookId: Long = 0,
    val bookRole: String = "",
    val manageContract: Boolean = false,
    val contacts: List<Map<String, Any?>> = emptyList(),
)
