/*
 * Holds a bill id, defaulting to 0, beside an untyped raw map.
 */
package cn.valrorio.book.pages.book.fapiao.preview

internal data class PreviewBillInfo(
    val billId: Long = 0,
    val raw: Map<String, Any?> = emptyMap()
)
