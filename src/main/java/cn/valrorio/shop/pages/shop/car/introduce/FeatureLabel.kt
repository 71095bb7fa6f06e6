/*
 * Holds a label with an integer index; as a data class it compares both by value.
 */
package cn.valrorio.shop.pages.shop.car.introduce

data class FeatureLabel(
    val index: Int,
    val label: String
)
