/*
 * Holds the open and close callbacks, which do nothing until LabelDatePicker assigns them.
 */
package cn.valrorio.common.components

class DatePickerController {
    var open: (DatePickerOptions) -> Unit = {}
    var close: () -> Unit = {}
}
