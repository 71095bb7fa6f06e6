/*
 * Holds a value, a name and a checked flag defaulting to false.
 */
package cn.valrorio.common.models

data class AudioItem(
    var value: String = "",
    var name: String = "",
    var checked: Boolean = false
)
