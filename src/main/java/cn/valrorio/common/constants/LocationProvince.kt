/*
 * Immutable province record: letter, value, label and its list of child cities.
 */
package cn.valrorio.common.constants

data class LocationProvince(
    val letter: String,
    val value: String,
    val label: String,
    val children: List<LocationCity>,
)
