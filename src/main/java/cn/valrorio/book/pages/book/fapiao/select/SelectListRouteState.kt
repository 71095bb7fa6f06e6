/*
 * Bundles a type code, bill and book info, the item list, an optional target map and a closed
 * flag.
 */
package cn.valrorio.book.pages.book.fapiao.select

/**
 * With no arguments this is an empty, open state with no target.
 */
data class SelectListRouteState(
    val type: Int = 0,
    val bill: SelectListBillInfo = SelectListBillInfo(),
    val book: SelectListBookInfo = SelectListBookInfo(),
    val list: List<SelectListFapiaoItem> = emptyList(),
    val target: Map<String, Any>? = null,
    val closed: Boolean = false
)
