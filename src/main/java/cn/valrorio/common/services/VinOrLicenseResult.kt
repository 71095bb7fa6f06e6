/*
 * Carries two Boolean flags and two String values, none with defaults.
 */
package cn.valrorio.common.services

data class VinOrLicenseResult(
    val show1: Boolean,
    val show2: Boolean,
    val val1: String,
    val val2: String,
)
