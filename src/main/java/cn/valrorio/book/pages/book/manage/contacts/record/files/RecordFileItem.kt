/*
 * Record file entry with an id, name, URL and a size kept as text; every field has a default.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

internal data class RecordFileItem(
    val id: Long = 0L,
    val name: String = "",
    val url: String = "",
    val size: String = "",
)
