/*
 * Holds the name, suffix, MIME type and size of a picked file.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

internal data class PickedFileMetadata(
    val name: String,
    val suffix: String,
    val mimeType: String,
    val sizeKb: Double,
)
