/*
 * Immutable location fields, all strings, each empty when not given at construction.
 */
package cn.valrorio.common.models

data class AdInfo(
    val province: String = "",
    val adcode: String = "",
    val city: String = "",
    val district: String = ""
)
