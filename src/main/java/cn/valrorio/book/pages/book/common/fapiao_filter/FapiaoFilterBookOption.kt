/*
 * A book the filter can pick, with its id, name and checked state; toRouteMap leaves out the
 * checked flag.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

internal data class FapiaoFilterBookOption(
    val bookId: Long = 0,
    val name: String = "",
    val selected: Boolean = false,
) {
    fun toRouteMap(): Map<String, Any> {
        return mapOf("bookId" to bookId, "name" to name)
    }
}
