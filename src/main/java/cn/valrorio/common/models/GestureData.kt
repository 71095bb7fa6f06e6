/*
 * Two flags, an integer list and a Long time, defaulting to false, empty and zero.
 */
package cn.valrorio.common.models

data class GestureData (
    var gesture: Boolean = false,
    var password: List<Int> = emptyList(),
    var time: Long = 0,
    var finger: Boolean = false,
)
