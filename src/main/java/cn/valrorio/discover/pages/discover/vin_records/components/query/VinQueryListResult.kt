/*
 * Holds one page of VIN query records; the defaults describe an empty final page.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.query

data class VinQueryListResult(
    val list: List<VinQueryItem> = emptyList(),
    val isLastPage: Boolean = true,
)
