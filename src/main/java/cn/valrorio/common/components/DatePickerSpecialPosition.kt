/*
 * Two positions, PREPEND or APPEND; DatePickerSpecialOption defaults to APPEND.
 */
package cn.valrorio.common.components

enum class DatePickerSpecialPosition {
    PREPEND, APPEND
}
