/*
 * Holds one car's images, parameter groups and maintenance entries, with views derived from them.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarDetailsSearchCar(
    val firstImg: String = "",
    val imgList: List<String> = emptyList(),
    val params: List<CarParamGroup> = emptyList(),
    val maintains: List<Map<String, Any?>> = emptyList(),
    val raw: Map<String, Any?> = emptyMap(),
) {
    /**
     * Trimmed, non-blank and de-duplicated, with firstImg added last, so ["a"," a"] plus "a" gives
     * ["a"].
     */
    val images: List<String>
        get() = (imgList + firstImg)
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()

    /**
     * raw is not checked.
     */
    val isEmpty: Boolean
        get() = firstImg.isBlank() && imgList.isEmpty() && params.isEmpty() && maintains.isEmpty()

    val needsDetailHydration: Boolean
        get() = params.isEmpty()
}
