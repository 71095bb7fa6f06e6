/*
 * Holds one export option: its display text, type code, type name and route name.
 */
package cn.valrorio.book.pages.book.manage.export.export

data class ExportEntry(
    val text: String,
    val type: String,
    val typeName: String,
    val routeName: String
)
