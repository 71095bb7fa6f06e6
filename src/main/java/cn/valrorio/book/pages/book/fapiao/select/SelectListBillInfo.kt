/*
 * Pairs a listed bill's id, default 0, with its raw source map.
 */
package cn.valrorio.book.pages.book.fapiao.select

data class SelectListBillInfo(
    val billId: Long = 0L,
    val raw: Map<String, Any> = emptyMap()
)
