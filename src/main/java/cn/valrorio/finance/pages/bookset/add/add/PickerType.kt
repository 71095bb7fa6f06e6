/*
 * Enum of three picker states; None has ordinal 0.
 */
package cn.valrorio.finance.pages.bookset.add.add

internal enum class PickerType {
    None, Type, Date
}
