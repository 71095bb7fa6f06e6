/*
 * Holds one insurance item's amount, label and on/off state.
 */
package cn.valrorio.discover.pages.discover.car_insurance

data class InsuranceItemState(
    val money: Int,
    val name: String,
    val toggle: Boolean
)
