/*
 * Holds one file's id, name, url and size as strings, each empty by default.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

internal data class RecordFileItem(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val size: String = ""
) {
    /**
     * Map keys match the property names, so each value passes through unchanged.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "url" to url,
        "size" to size
    )
}
