/*
 * Holds one immutable set of filter choices and turns it into a string-keyed map. Multi-select
 * criteria are lists that default to empty. Single-choice criteria are strings whose defaults are
 * fixed labels such as 不限 or 全部. Changes are made by copying the state rather than mutating it.
 */
package cn.valrorio.book.pages.book.common.filter

internal data class CommonFilterState(
    val location: String = "",
    val brand: List<FilterBrandInfo> = emptyList(),
    val priceRate: String = "",
    val vehicleMileage: String = "",
    val gearbox: String = "不限",
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val environmentalStandard: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val carAge: String = "全部",
    val displacement: String = "不限",
    val carport: String = "全部",
    val sort: String = "最新上架",
    val markets: List<String> = emptyList(),
) {
    /**
     * Builds a new map on each call with one entry per property, 17 in all, each keyed by its
     * property name. Each brand entry goes through its own toRouteMap, and every other value goes
     * in unchanged. A property added to the class is left out of the map until it is listed here.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "location" to location,
            "brand" to brand.map { it.toRouteMap() },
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
            "displacement" to displacement,
            "carport" to carport,
            "sort" to sort,
            "markets" to markets,
        )
    }
}
