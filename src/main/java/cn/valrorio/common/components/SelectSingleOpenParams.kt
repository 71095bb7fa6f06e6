/*
 * Holds a starting value, tip text and untyped options, each defaulting empty.
 */
package cn.valrorio.common.components

data class SelectSingleOpenParams(
    val value: String = "",
    val tip: String = "",
    val options: List<Any?> = emptyList()
)
