/*
 * Holds the chosen filter names and the linked books; toRouteMap puts each book's id-and-name map
 * in a list under links.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

internal data class FapiaoFilterPayload(
    val filters: List<String> = emptyList(),
    val links: List<FapiaoFilterBookOption> = emptyList(),
) {
    fun toRouteMap(): Map<String, Any> {
        return mapOf("filters" to filters, "links" to links.map(FapiaoFilterBookOption::toRouteMap))
    }
}
