/*
 * Immutable record holding a table's name, its column names, rows of string cells and a count.
 */
package cn.valrorio.valrorio.pages.atest

internal data class DatabaseTableData(
    val name: String,
    val columns: List<String>,
    val rows: List<List<String>>,
    val count: Int
)
