/*
 * Mutable holder for a single Long token, which is zero when not supplied.
 */
package cn.valrorio.common.models

data class AccountEventTokenPayload(
    var token: Long = 0L
)
