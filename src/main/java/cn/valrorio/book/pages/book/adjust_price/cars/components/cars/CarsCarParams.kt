/*
 * Holds the car list's filter state, defaulting to page 1 with every filter an empty string or
 * empty list. It flattens that state into a string-keyed map for routing.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

/**
 * Filter parameters for the car list, convertible to a route map.
 */
data class CarsCarParams(
    val pageIndex: Int = 1,
    val brand: List<CarsBrandSelection> = emptyList(),
    val priceRate: String = "",
    val vehicleMileage: String = "",
    val gearbox: String = "",
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val environmentalStandard: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val carAge: String = "",
    val search: String = "",
    val displacement: String = "",
    val carport: String = "",
    val sort: String = "",
) {
    /**
     * Each entry is keyed by its property name, and each brand selection becomes its own map.
     * "brandInfo" repeats the first selection, or falls back to createEmptyBrandInfo() when brand
     * is empty, so the key is always present. For example, two selections give a two-element
     * "brand" list and a "brandInfo" equal to the first element.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "pageIndex" to pageIndex,
        "brand" to brand.map { it.toRouteMap() },
        "brandInfo" to (brand.firstOrNull()?.toRouteMap() ?: createEmptyBrandInfo().toRouteMap()),
        "priceRate" to priceRate,
        "vehicleMileage" to vehicleMileage,
        "gearbox" to gearbox,
        "outColor" to outColor,
        "innerColor" to innerColor,
        "environmentalStandard" to environmentalStandard,
        "fuel" to fuel,
        "cartype" to cartype,
        "driveMode" to driveMode,
        "zuowei" to zuowei,
        "carAge" to carAge,
        "search" to search,
        "displacement" to displacement,
        "carport" to carport,
        "sort" to sort,
    )
}
