package cn.valrorio.book.pages.book.car.mileagerecord

/**
 * The mileage record of a bill: name is "link" (value holds one address) or "img" (value holds the image
 * addresses).
 */
data class MileagerecordData(
    val name: String = "",
    val value: List<String> = emptyList()
)
