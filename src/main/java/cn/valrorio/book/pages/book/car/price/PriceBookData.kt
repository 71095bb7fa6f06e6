/*
 * Immutable value holder; every field has a default, so no-argument construction works.
 */
package cn.valrorio.book.pages.book.car.price

data class PriceBookData(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val adjustPrice: Boolean = false,
    val ownerPhone: String = ""
)
