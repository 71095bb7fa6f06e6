/*
 * Holds user and book ids, which toMap turns into a two-entry map.
 */
package cn.valrorio.book.pages.book.fapiao.company.select

data class GetCompanyRequest(
    val userId: Long,
    val bookId: Long,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
    )
}
