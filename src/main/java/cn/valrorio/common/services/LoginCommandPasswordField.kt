/*
 * Holds a flag saying whether a password field exists, together with its value.
 */
package cn.valrorio.common.services

internal data class LoginCommandPasswordField(
    val exists: Boolean,
    val password: String,
)
