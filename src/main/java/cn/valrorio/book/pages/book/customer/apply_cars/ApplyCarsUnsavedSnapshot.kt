/*
 * Immutable holder for five form values, with floorPrice kept as text rather than a number.
 */
package cn.valrorio.book.pages.book.customer.apply_cars

data class ApplyCarsUnsavedSnapshot(
    val targetType: String,
    val targetCarId: Long,
    val floorPrice: String,
    val contactName: String,
    val contactPhone: String,
)
