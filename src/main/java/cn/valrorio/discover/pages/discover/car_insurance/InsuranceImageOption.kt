/*
 * An image option with normal and selected drawables, picked by selected.
 */
package cn.valrorio.discover.pages.discover.car_insurance

data class InsuranceImageOption(
    val selected: Boolean,
    val normalRes: Int,
    val selectedRes: Int,
    val roundRight: Boolean = false
)
