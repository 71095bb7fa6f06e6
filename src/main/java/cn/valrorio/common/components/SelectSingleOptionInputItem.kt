/*
 * Pairs a display label with a value of any non-null type.
 */
package cn.valrorio.common.components

data class SelectSingleOptionInputItem(
    val label: String,
    val value: Any
)
