/*
 * A closed set of four typed extra-value variants, so a when over them needs no else branch.
 */
package cn.valrorio.common.components

sealed class CalendarExtraValue {
    data class TextValue(val value: String) : CalendarExtraValue()
    data class NumberValue(val value: Double) : CalendarExtraValue()
    data class BooleanValue(val value: Boolean) : CalendarExtraValue()
    /**
     * Holds a map of the same type, so values can nest to any depth.
     */
    data class ObjectValue(val value: Map<String, CalendarExtraValue>) : CalendarExtraValue()
}
