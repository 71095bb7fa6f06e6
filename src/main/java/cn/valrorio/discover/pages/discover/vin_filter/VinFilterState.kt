/*
 * Immutable state for the VIN filter screen: the chosen type label, the VIN, ids, parameter rows,
 * matching cars and a loading flag.
 */
package cn.valrorio.discover.pages.discover.vin_filter

/**
 * Every field has a default, so the no-argument constructor gives the starting state: empty lists
 * and not loading.
 */
internal data class VinFilterState(
    val type: String = "选择",
    val vin: String = "",
    val ids: List<String> = emptyList(),
    val params: List<VinFilterParamItem> = emptyList(),
    val carList: List<VinFilterCarItem> = emptyList(),
    val isLoading: Boolean = false,
)
