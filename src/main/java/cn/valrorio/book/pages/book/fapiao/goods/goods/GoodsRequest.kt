/*
 * Holds a user id and a book id and returns them as a map under keys "userId" and "bookId".
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

internal data class GoodsRequest(
    val userId: Long,
    val bookId: Long,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
    )
}
