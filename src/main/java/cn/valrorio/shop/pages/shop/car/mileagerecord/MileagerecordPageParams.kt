/*
 * Bill id plus one mileage record whose values read as a link or images, chosen by its name.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

data class MileagerecordPageParams(
    val billId: Long = 0L,
    val mileagerecord: MileagerecordData = MileagerecordData()
) {
    val link: String
        get() = if (mileagerecord.name == "link") mileagerecord.value.firstOrNull().orEmpty() else ""

    val imageList: List<String>
        get() = if (mileagerecord.name == "img") mileagerecord.value else emptyList()

    /**
     * Checks only the first value, whatever the name; an empty list gives false.
     */
    val hasReportContent: Boolean
        get() = mileagerecord.value.firstOrNull().orEmpty().isNotBlank()
}
