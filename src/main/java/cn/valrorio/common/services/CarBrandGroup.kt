/*
 * Groups a list of CarBrand records under a single letter string.
 */
package cn.valrorio.common.services

data class CarBrandGroup(
    val letter: String,
    val data: List<CarBrand>
)
