/*
 * Carries the user id, book id and code, and toMap turns them into a map under those three keys.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

internal data class GoodsCodeRequest(
    val userId: Long,
    val bookId: Long,
    val code: String,
) {
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "code" to code
        )
    }
}
