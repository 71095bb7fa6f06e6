/*
 * Pairs a book id with sold-list filter parameters; the book id defaults to 0.
 */
package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.common.models.SoldFilterParams

data class SoldParamPayload(
    val bookId: Long = 0L,
    val param: SoldFilterParams = SoldFilterParams()
)
