/*
 * Immutable file record with id, name, url and an untyped size.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class FileItem(val id: Long = 0L, val name: String = "", val url: String = "", val size: Any = "")
