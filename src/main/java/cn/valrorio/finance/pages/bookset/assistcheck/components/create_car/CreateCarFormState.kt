/*
 * Immutable form state for adding a car, defaulting the quantity to "1".
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_car

internal data class CreateCarFormState(
    val navTitle: String = "新增车型",
    val num: String = "1",
    val pinpai: String = ""
)
