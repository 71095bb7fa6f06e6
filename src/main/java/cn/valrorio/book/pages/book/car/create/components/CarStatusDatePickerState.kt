/*
 * Immutable date-picker state, hidden by default with an empty status; copy() makes changed
 * versions.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class CarStatusDatePickerState(
    val visible: Boolean = false,
    val status: String = ""
)
