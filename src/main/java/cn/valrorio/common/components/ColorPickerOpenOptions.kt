/*
 * Optional level and color passed to the picker's open callback.
 */
package cn.valrorio.common.components

data class ColorPickerOpenOptions(
    val level: Int? = null,
    val color: String? = null,
)
