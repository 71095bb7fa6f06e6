/*
 * Immutable value type pairing an integer type with three text fields.
 */
package cn.valrorio.book.pages.book.common.create_books

data class CreateBooksOption(
    val type: Int,
    val prefix: String,
    val name: String,
    val tip: String
)
