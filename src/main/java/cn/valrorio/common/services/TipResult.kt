/*
 * Holds whether a tip should be shown, plus an icon of any type.
 */
package cn.valrorio.common.services

data class TipResult(
    val show: Boolean,
    val icon: Any
)
