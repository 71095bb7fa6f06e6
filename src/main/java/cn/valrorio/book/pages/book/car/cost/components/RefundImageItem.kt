/*
 * Immutable image state whose defaults mean ok, progress 100 and no error.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundImageItem(
    val url: String = "",
    val tmp: String = "",
    val ok: Boolean = true,
    val progress: Int = 100,
    val error: String = ""
)
