/*
 * Holds an image's url and local path; by default ok is true and progress is 100.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundImageItem(
    val url: String = "",
    val tmp: String = "",   // 本地路径
    val ok: Boolean = true,
    val progress: Int = 100,
    val error: String = ""
)
