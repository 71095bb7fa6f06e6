/*
 * Bundles a car list with filter parameters; both default to empty lists.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal data class VinFilterResultData(
    val carList: List<VinFilterCarItem> = emptyList(),
    val params: List<VinFilterParamItem> = emptyList(),
)
