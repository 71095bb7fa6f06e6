/*
 * Holds page parameters with empty-string defaults; toRouteMap returns them as a map keyed by each
 * property's name, and null ids are kept as null values.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

data class AcsubjectParam(
    val typeId: Any? = "",
    val search: String = "",
    val sdate: String = "",
    val edate: String = "",
    val itemId: Any? = "",
    val itemName: String = ""
) {
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "typeId" to typeId,
        "search" to search,
        "sdate" to sdate,
        "edate" to edate,
        "itemId" to itemId,
        "itemName" to itemName
    )
}
