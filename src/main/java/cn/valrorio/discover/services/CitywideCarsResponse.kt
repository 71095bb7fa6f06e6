/*
 * Car query result holding loose row maps, filter options by key, and a page count.
 */
package cn.valrorio.discover.services

data class CitywideCarsResponse(
    val cars: List<Map<String, Any?>> = emptyList(),
    val condition: Map<String, List<String>> = emptyMap(),
    val totalPages: Int = 0
)
