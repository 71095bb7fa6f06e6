/*
 * Holds the user and book ids, and toMap places them under matching keys.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

internal data class EditGoodsRequest(
    val userId: Long,
    val bookId: Long,
) {
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "bookId" to bookId
        )
    }
}
