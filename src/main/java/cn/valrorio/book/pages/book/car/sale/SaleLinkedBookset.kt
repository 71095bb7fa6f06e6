/*
 * Pairs a bookset id with its name; a bsId of zero or below means no linked bookset.
 */
package cn.valrorio.book.pages.book.car.sale

internal data class SaleLinkedBookset(
    val bsId: Long = 0L,
    val name: String = ""
)
