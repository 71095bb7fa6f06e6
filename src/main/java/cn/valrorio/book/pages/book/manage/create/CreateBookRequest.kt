/*
 * Holds the fields for creating a book and turns them into a map keyed by field name.
 */
package cn.valrorio.book.pages.book.manage.create

internal data class CreateBookRequest(
    val userId: Long,
    val bookName: String,
    val overview: Boolean,
    val books: List<Long>,
) {
    /**
     * The books entry stays a List value rather than a joined string.
     */
    fun toMap() = mapOf(
        "userId" to userId,
        "bookName" to bookName,
        "overview" to overview,
        "books" to books,
    )
}
