/*
 * Holds a department name and its job names, both empty by default.
 */
package cn.valrorio.book.pages.book.common.department

internal data class DepartmentNode(
    val name: String = "",
    val jobs: List<String> = emptyList(),
)
