/*
 * Carries a car filter condition: option lists for each filter plus page count and a last-page
 * flag, with toRouteMap flattening every property into a map keyed by its own name.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

/**
 * Unlike the other filters, brand is typed List<Any?>, so its entries keep whatever type the
 * caller supplied.
 */
data class CarsCarCondition(
    val totalPages: Int = 1,
    val brand: List<Any?> = emptyList(),
    val gearbox: List<String> = emptyList(),
    val vehicleMileage: List<String> = emptyList(),
    val priceRate: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val displacement: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val isLastPage: Boolean = false
) {
    /**
     * The lists go into the map as the same list objects; a default instance maps totalPages to 1
     * and isLastPage to false.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "totalPages" to totalPages,
        "brand" to brand,
        "gearbox" to gearbox,
        "vehicleMileage" to vehicleMileage,
        "priceRate" to priceRate,
        "cartype" to cartype,
        "driveMode" to driveMode,
        "displacement" to displacement,
        "fuel" to fuel,
        "carport" to carport,
        "isLastPage" to isLastPage
    )
}
