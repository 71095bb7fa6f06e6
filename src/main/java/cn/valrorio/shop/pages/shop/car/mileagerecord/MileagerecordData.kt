package cn.valrorio.shop.pages.shop.car.mileagerecord

/**
 * The mileage record as the page params carry it: name is "link" (value holds one address) or "img" (value
 * holds the image addresses).
 */
data class MileagerecordData(
    val name: String = "",
    val value: List<String> = emptyList()
)
