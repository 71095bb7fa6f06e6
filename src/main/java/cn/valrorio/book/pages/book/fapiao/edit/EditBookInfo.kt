/*
 * Wraps one bookId for the invoice edit flow.
 */
package cn.valrorio.book.pages.book.fapiao.edit

/**
 * 编辑开票 - 账套信息 强类型模型（可扩展为动态 Map）
 */
internal data class EditBookInfo(
    val bookId: Long = 0,
    val raw: Map<String, Any> = emptyMap()
) {
    /**
     * Non-empty raw replaces the single bookId entry.
     */
    fun toRouteMap(): Map<String, Any> = if (raw.isNotEmpty()) raw else mapOf(
        "bookId" to bookId
    )
}
