/*
 * Describes one row: its title, field keys, a custom field and an optional note.
 */
package cn.valrorio.book.pages.book.car.authority

data class AuthorityRowConfig(
    val title: String,
    val fields: List<String>,
    val customField: String,
    val note: String = ""
)
