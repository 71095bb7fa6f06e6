/*
 * Picker tree node whose value defaults to its label; empty children means no nested level.
 */
package cn.valrorio.common.components

data class PickerItem(
    val label: String,
    val value: String = label,
    val children: List<PickerItem> = emptyList()
)
