/*
 * Book settings for the guarantee pages; every field has a default, so it builds with no
 * arguments.
 */
package cn.valrorio.book.pages.book.car.guarantee

data class GuaranteeBookData(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false,
)
