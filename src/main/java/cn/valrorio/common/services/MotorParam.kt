/*
 * Carries a required name with an optional id that defaults to null.
 */
package cn.valrorio.common.services

data class MotorParam(
    val name: String,
    val id: String? = null,
)
