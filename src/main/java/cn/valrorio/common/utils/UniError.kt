/*
 * Carries an error message and an optional code, null when unset.
 */
package cn.valrorio.common.utils

data class UniError(
    val errMsg: String,
    val code: Int? = null
)
