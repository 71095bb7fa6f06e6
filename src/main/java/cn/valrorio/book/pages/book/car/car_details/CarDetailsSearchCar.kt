/*
 * Holds one car's images, parameter groups, maintenance entries and raw map, with derived views
 * for display.
 */
package cn.valrorio.book.pages.book.car.car_details

import kotlin.text.isBlank

data class CarDetailsSearchCar(
    val firstImg: String = "",
    val imgList: List<String> = emptyList(),
    val params: List<CarParamGroup> = emptyList(),
    val maintains: List<Map<String, Any?>> = emptyList(),
    val raw: Map<String, Any?> = emptyMap()
) {
    /**
     * Example: imgList ["a", " a "] with a blank firstImg gives ["a"], because entries are
     * trimmed, blanks dropped and duplicates removed.
     */
    val images: List<String>
        get() = (imgList + firstImg)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * maintains is not checked here.
     */
    val isEmpty: Boolean
        get() = firstImg.isBlank() &&
            imgList.isEmpty() &&
            params.isEmpty() &&
            raw.isEmpty()
}
