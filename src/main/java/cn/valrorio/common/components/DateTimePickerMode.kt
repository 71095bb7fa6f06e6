/*
 * Lists the five layouts a date-time picker can take.
 */
package cn.valrorio.common.components

enum class DateTimePickerMode {
    YMDHMS,
    YMDHM,
    YMDH,
    YMD_HMS,
    YMDW_HM
}
