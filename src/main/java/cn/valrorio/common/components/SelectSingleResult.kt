/*
 * Carries a chosen date, value and label, each defaulting to empty.
 */
package cn.valrorio.common.components

data class SelectSingleResult(
    val date: String = "",
    val value: String = "",
    val label: String = ""
)
