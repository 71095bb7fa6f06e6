/*
 * Internal filter row of two names, its contents and a value, with no defaults.
 */
package cn.valrorio.discover.pages.discover.vin_filter

internal data class VinFilterFilterItem(
    val itemName: String,
    val contentName: String,
    val contents: List<VinFilterParamContent>,
    val value: String
)
