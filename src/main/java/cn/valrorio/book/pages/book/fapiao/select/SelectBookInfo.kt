/*
 * Holds a book's id, role and four make flags, defaulting to zero, empty and false, beside its raw
 * map; toRouteMap passes raw and those six fields to withDefaults to build one map.
 */
package cn.valrorio.book.pages.book.fapiao.select

data class SelectBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val makeSg: Boolean = false,
    val makeXs: Boolean = false,
    val makeZzs: Boolean = false,
    val makeOw: Boolean = false,
    val raw: Map<String, Any> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any> {
        return withDefaults(
            raw,
            "bookId" to bookId,
            "bookRole" to bookRole,
            "makeSg" to makeSg,
            "makeXs" to makeXs,
            "makeZzs" to makeZzs,
            "makeOw" to makeOw
        )
    }
}
