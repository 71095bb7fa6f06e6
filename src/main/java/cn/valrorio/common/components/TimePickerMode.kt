/*
 * Chooses which time columns the picker shows: hours, minutes, seconds.
 */
package cn.valrorio.common.components

enum class TimePickerMode { HOUR, HOUR_MINUTE, HOUR_MINUTE_SECOND }
