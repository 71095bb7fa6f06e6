/*
 * Two orders, ascending or descending; DatePickerOptions defaults to ASC.
 */
package cn.valrorio.common.components

enum class DatePickerSortOrder {
    ASC, DESC
}
