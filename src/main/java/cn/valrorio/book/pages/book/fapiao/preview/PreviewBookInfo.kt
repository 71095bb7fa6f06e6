/*
 * Holds a book id, a printFp flag and a raw map, defaulting to 0, false and empty.
 */
package cn.valrorio.book.pages.book.fapiao.preview

internal data class PreviewBookInfo(
    val bookId: Long = 0,
    val printFp: Boolean = false,
    val raw: Map<String, Any?> = emptyMap()
)
