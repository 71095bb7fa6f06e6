/*
 * Immutable selection holding an index list, a value list and one label.
 */
package cn.valrorio.common.components

data class PickerResult(
    val index: List<Int>,
    val value: List<String>,
    val label: String
)
