/*
 * Four share strings, each defaulting to empty so no field is null.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

data class MileagerecordShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = ""
)
